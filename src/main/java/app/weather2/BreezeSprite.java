/*
 * Draws a wind overlay in two GPU passes over a half-height strip at the top of the view.
 * initialize creates the shaders, meshes and dither texture, draws two random phase shifts and
 * picks a WindPreset; resize fixes width, half height and aspect; setFrameState stores the
 * per-frame values that render reads. The first pass fills a low-resolution two-channel float
 * buffer from the preset's two layers, and the second blends that buffer, plus a repeating dither
 * texture, into the strip.
 */
package app.weather2;

import android.opengl.GLES20;

import com.oplus.weathereffect.AdditionInfo;

import util.Disposer;

import app.graphics.math.MathUtils;

import shader.ShaderProgram;

import graphics.PostProcessPass;

import framebuffer.FrameBuffer;

import effect.Effect2;

import weather3.EffectLog;
import weather3.EffectUtils;
import weather3.FoldState;

import glformat.GlTextureFormat;

import binder.TextureBinder;

public class BreezeSprite extends Effect2 {

    private int width;
    private int halfHeight;
    private ShaderProgram breezeShader;
    private ShaderProgram finalShader;
    private PostProcessPass breezeMesh;
    private PostProcessPass finalMesh;
    private FrameBuffer frameBuffer;
    private com.valberen.gdxlite.graphics.texture.Texture ditherTexture;
    /**
     * Written by setFrameState and read by render, so setFrameState has to run first on every
     * frame.
     */
    private float alpha;
    private float time;
    private float aspect;
    private int viewY;

    private WindPreset windPreset;

    private float shiftA;
    private float shiftB;

    /**
     * 1 in night mode and 0.3 otherwise, set by applyFoldLevel; scales the final-pass strength.
     */
    private float strengthScale = 1.0f;

    private AdditionInfo info;

    public BreezeSprite(AdditionInfo info, int unitNumber) {
        this.info = (info == null) ? new AdditionInfo() : info;
        applyFoldLevel(unitNumber);
    }

    private void updateWindPreset() {
        WindPreset windPreset;
        // A FOLDED phone gets the plain presets and any other fold state the FOLDABLE ones; wind
        // levels other than MIDDLE and HEAVY fall back to light.
        if (info.getPhoneFoldState() == FoldState.FOLDED) {
            switch (info.getWindLevel()) {
                case MIDDLE:
                    windPreset = WindPreset.MIDDLE_WIND;
                    break;
                case HEAVY:
                    windPreset = WindPreset.HEAVY_WIND;
                    break;
                default:
                    windPreset = WindPreset.LIGHT_WIND;
                    break;
            }
        } else {
            switch (info.getWindLevel()) {
                case MIDDLE:
                    windPreset = WindPreset.FOLDABLE_MIDDLE_WIND;
                    break;
                case HEAVY:
                    windPreset = WindPreset.FOLDABLE_HEAVY_WIND;
                    break;
                default:
                    windPreset = WindPreset.FOLDABLE_LIGHT_WIND;
                    break;
            }
        }
        this.windPreset = windPreset;
    }

    private void releaseResources() {
        Disposer.dispose(breezeShader);
        Disposer.dispose(finalShader);
        Disposer.dispose(breezeMesh);
        Disposer.dispose(finalMesh);
        Disposer.dispose(frameBuffer);
        // Nulling the buffer makes the next render recreate it at the current size, which is how
        // initialize gets a fresh one.
        frameBuffer = null;
        Disposer.dispose(ditherTexture);
    }

    @Override
    public void dispose() {
        EffectLog.logDebugTag("BreezeSprite", "BreezeSprite destroyed!");
        releaseResources();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        this.width = getWidth();
        this.halfHeight = getHeight() / 2;
        // The 0.01 floor keeps the aspect positive when the width is zero; e.g. 1080 by 2400 gives
        // a half height of 1200 and an aspect of 0.9.
        this.aspect = Math.max(((float) this.width) / ((float) this.halfHeight), 0.01f);
    }

    public void initialize() {
        releaseResources();
        this.breezeMesh = new PostProcessPass(true, false);
        this.finalMesh = new PostProcessPass(true, true);
        this.breezeShader = new ShaderProgram("base.vert", "breeze/breeze.frag");
        this.finalShader = new ShaderProgram("base.vert", "breeze/final.frag");
        this.ditherTexture = new com.valberen.gdxlite.graphics.texture.Texture("dithering.png");
        this.ditherTexture.setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.Repeat,
                com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.Repeat);
        this.width = getWidth();
        this.halfHeight = getHeight() / 2;
        this.aspect = ((float) this.width) / ((float) this.halfHeight);

        // Values in 0 to 1, fixed until the next initialize, giving the two layers independent
        // phase offsets.
        this.shiftA = MathUtils.random();
        this.shiftB = MathUtils.random();

        updateWindPreset();
    }

    public void render(float deltaTime, TextureBinder textureBinder) {
        if (this.frameBuffer == null) {
            // Built on the first render at an eighth of the width and half height, e.g. 135 by 150
            // for a 1080 by 2400 view; later resizes keep this size until releaseResources clears
            // it.
            this.frameBuffer = new FrameBuffer(GlTextureFormat.RG16F, width / 8, this.halfHeight / 8, false);
        }
        textureBinder.begin();
        this.frameBuffer.begin();
        // Blending stays off while the buffer is filled, so shader output replaces the cleared
        // texels instead of mixing with them, and is turned back on for the composite.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        this.breezeShader.begin();
        // Both layers go into one draw: the unsuffixed uniforms drive the first and the 1-suffixed
        // ones the second, each with its own shift.
        this.breezeShader.setUniformf("u_time", this.time);
        this.breezeShader.setUniformf("u_aspect", this.aspect);
        this.breezeShader.setUniformf("u_scale", this.windPreset.scale);
        this.breezeShader.setUniformf("u_speed", this.windPreset.speed);
        this.breezeShader.setUniformf("u_amp_change_speed", this.windPreset.ampChangeSpeed);
        this.breezeShader.setUniformf("u_alpha", this.windPreset.alpha);
        this.breezeShader.setUniformf("u_base_amp", this.windPreset.baseAmp);
        this.breezeShader.setUniformf("u_amp", this.windPreset.amp);
        this.breezeShader.setUniformf("u_shift", this.shiftA);

        this.breezeShader.setUniformf("u_scale1", this.windPreset.scale1);
        this.breezeShader.setUniformf("u_speed1", this.windPreset.speed1);
        this.breezeShader.setUniformf("u_amp_change_speed1", this.windPreset.ampChangeSpeed1);
        this.breezeShader.setUniformf("u_alpha1", this.windPreset.alpha1);
        this.breezeShader.setUniformf("u_base_amp1", this.windPreset.baseAmp1);
        this.breezeShader.setUniformf("u_amp1", this.windPreset.amp1);
        this.breezeShader.setUniformf("u_shift1", this.shiftB);

        this.finalMesh.render(this.breezeShader);
        this.breezeShader.end();
        // The rectangle starts at viewY + height - halfHeight, so its top meets the top of the
        // view: with height 2400 and viewY 0 it spans rows 1200 to 2400.
        this.frameBuffer.end(0, (this.viewY + getHeight()) - this.halfHeight, this.width, this.halfHeight);
        GLES20.glEnable(GLES20.GL_BLEND);
        this.finalShader.begin();
        this.finalShader.setUniformi("u_tex0", textureBinder.bind(this.frameBuffer.getColorTexture()));
        this.finalShader.setUniformi("u_texDither", textureBinder.bind(this.ditherTexture));
        // Preset strength × strengthScale × alpha, e.g. LIGHT_WIND 2.16 × 0.3 × 0.5 = 0.324, so
        // the effect alpha scales the strength as well as being passed directly.
        this.finalShader.setUniformf("u_strength", this.windPreset.strength * this.strengthScale * this.alpha);
        this.finalShader.setUniformf("u_alpha", this.alpha);
        this.breezeMesh.render(this.finalShader);
        this.finalShader.end();
        GLES20.glViewport(0, this.viewY, getWidth(), getHeight());
        textureBinder.end();
    }

    public void applyFoldLevel(int unitNumber) {
        this.strengthScale = EffectUtils.isNightMode(unitNumber) ? 1.0f : 0.3f;
    }

    public void setFrameState(float currentTime, int translationY, float alpha) {
        this.time = currentTime;
        this.viewY = translationY;
        this.alpha = alpha;
    }
}
