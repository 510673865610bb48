/*
 * Composites a current and a next background texture through a shader into a half-size offscreen
 * target, then draws that target to the output on every update. Setters record sizes, time
 * parameters and alpha or offset values, and raise flags. update rebuilds flagged textures through
 * BackgroundGenerator under a lock, redraws the offscreen target only when the atomic dirty flag
 * is set, and then blends it. resize must run before the first update, because it creates the
 * offscreen target and initialises the generator that update relies on.
 */
package background;

import android.opengl.GLES20;

import binder.TextureBinder;

import binder.TextureBinder;
import com.valberen.gdxlite.graphics.texture.Texture;

import framebuffer.FrameBuffer;

import java.util.concurrent.atomic.AtomicBoolean;

import shader.ShaderProgram;

import glformat.GlTextureFormat;

import graphics.PostProcessPass;

import util.Disposer;

import graphics.PostProcessPass;

import weather3.EffectLog;
import weather3.TimeInfo;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

public class BackgroundEffect extends WeatherEffect
{
    private float offsetY = 0;
    private float slideUpAlpha = 1f;
    private float animateAlpha = 1f;
    /**
     * Guards the current and next sizes, parameters and flags, so a setter cannot change them
     * while updateTextures reads them and builds textures.
     */
    private final Object lock = new Object();
    private final PostProcessPass effectShader;
    // Set whenever the blended background has to be rendered again
    private AtomicBoolean dirty = new AtomicBoolean(true);
    private PostProcessPass blendRenderer;
    private TextureBinder sourceBuffer;
    private final PostProcessPass bgShader;
    private FrameBuffer renderPass;
    private final ShaderProgram baseShader;
    private Texture currentTexture;
    private Texture nextTexture;
    private int currentWidth = 0;
    private int currentHeight = 0;
    private TimeInfo currentParams = new TimeInfo();
    private TimeInfo nextParams = new TimeInfo();
    private boolean currentDirty = true;
    private int nextWidth = 0;
    private int nextHeight = 0;
    private boolean nextDirty = true;
    private final BackgroundGenerator generator;

    /**
     * The generator is created here, but it can only make textures after resize calls its init.
     */
    public BackgroundEffect(WeatherEffectHost host, int i, int i1) {
        super(host, i, i1);
        EffectLog.logDebugTag("BackgroundEffect", "BackgroundEffect created!");
        this.baseShader = new ShaderProgram("base.vert", "bg/bg.frag");
        this.bgShader = new PostProcessPass(true, false);
        this.effectShader = new PostProcessPass(true, true);
        this.blendRenderer = new PostProcessPass(true, false);
        this.sourceBuffer = new TextureBinder(0, 0, 6);
        this.generator = new BackgroundGenerator();
        this.dirty.set(true);
    }

    /**
     * Created on each resize, at half the width and height in effect then; update
     * needs it to exist.
     */
    private void ensureRenderPass() {
        if (this.renderPass == null) {
            EffectLog.logDebugTag("BackgroundEffect", "mRenderPass1 created.");
            // Each side is half the size then in effect: 1080 x 2400 gives 540 x 1200.
            this.renderPass = new FrameBuffer(GlTextureFormat.RGBA8888, getWidth() / 2, getHeight() / 2, false);
            this.renderPass.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
    }

    /**
     * Each flag is cleared before its texture is rebuilt, and the old texture is disposed first. A
     * rebuild sets dirty, so the composite is drawn again with the new texture.
     */
    private void updateTextures() {
        synchronized (this.lock) {
            boolean currentChanged = this.currentDirty;
            if (currentChanged) {
                this.currentDirty = false;
                Texture current = this.currentTexture;
                if (current != null) {
                    current.dispose();
                }
                // Built from the size and params snapshot that setCurrentParams stored; the
                // generator takes the stored width and height as its first two arguments.
                this.currentTexture = this.generator.createCurrentTexture(this.currentWidth, this.currentHeight, this.currentParams);
                this.currentTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                this.currentTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                this.dirty.set(true);
                EffectLog.logDebugTag("BackgroundEffect", "mCurrentChanged");
            }
            if (this.nextDirty) {
                this.nextDirty = false;
                Texture next = this.nextTexture;
                if (next != null) {
                    next.dispose();
                }
                this.nextTexture = this.generator.createNextTexture(this.nextWidth, this.nextHeight, this.nextParams);
                this.nextTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                this.nextTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                this.dirty.set(true);
                EffectLog.logDebugTag("BackgroundEffect", "mNextChanged");
            }
        }
    }

    @Override
    public void update(float f)
    {
        // Queued tasks run first and texture rebuilds second, so any change they make is in place
        // before the composite is drawn.
        runPendingTasks();
        updateTextures();
        this.sourceBuffer.begin();
        // compareAndSet tests and clears the flag in one step. A setter that raises it after this
        // point triggers another redraw on the next update instead of being lost.
        if (this.dirty.compareAndSet(true, false))
        {
            this.renderPass.begin();
            clearScreen();
            // This GL capability is off only for the offscreen pass; it is enabled again at both
            // points below, whether or not the redraw ran.
            GLES20.glDisable(3042);
            this.baseShader.begin();
            // Each bind returns the texture unit it used, and that unit goes into the sampler
            // uniform; current is the source and next the destination.
            this.baseShader.setUniformi("u_texSrc", sourceBuffer.bind(this.currentTexture));
            this.baseShader.setUniformf("u_offsetY", this.offsetY);
            this.baseShader.setUniformf("u_animateAlpha", this.animateAlpha);
            this.baseShader.setUniformf("u_slideUpAlpha", this.slideUpAlpha);
            this.baseShader.setUniformi("u_texDst", sourceBuffer.bind(this.nextTexture));
            // The resolution passed is the full size, even though the target is half size.
            this.baseShader.setUniformVec2("u_resolution", getWidth(), getHeight());
            this.effectShader.draw(this.baseShader);
            this.baseShader.end();

            // Ending with the full size sets the viewport back for drawing to the output.
            this.renderPass.end(0, 0, getWidth(), getHeight());
            GLES20.glEnable(3042);
        }
        GLES20.glEnable(3042);
        // The offscreen texture is drawn on every update, so frames without a redraw show the last
        // composite.
        this.blendRenderer.setTexture(this.renderPass.getColorBufferTexture(), false);
        this.blendRenderer.render(this.sourceBuffer);
        this.sourceBuffer.end();
    }

    @Override
    public void updateEffect(float f) {}

    // 渲染通道数
    @Override
    public int getRenderPasses() {
        return 1;
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // The old target is dropped so ensureRenderPass builds a new one at half the new size.
        // super.resize has to run first so that getWidth and getHeight report that new size.
        Disposer.dispose(this.renderPass);
        this.renderPass = null;
        ensureRenderPass();
        Disposer.dispose(this.blendRenderer);
        this.blendRenderer.init();
        this.blendRenderer.resize(getWidth(), getHeight());
        // The generator is torn down, re-initialised with the shared texture binder and then
        // sized. Both texture flags are raised, so the next update rebuilds current and next at
        // the new size.
        Disposer.dispose(this.generator);
        this.generator.init(this.sourceBuffer);
        this.generator.setSize(getWidth(), getHeight());
        this.currentDirty = true;
        this.nextDirty = true;
        this.dirty.set(true);
    }

    @Override
    public void setWeatherAlpha(float alpha) {
        // Clamped to 0..1, so 1.3 becomes 1; only a changed value marks the composite dirty.
        float a = Math.min(Math.max(alpha, 0.0F), 1.0F);
        if (a != this.animateAlpha) {
            this.animateAlpha = a;
            this.dirty.set(true);
        }
    }

    @Override
    public void setParticleAlpha(float alpha) {
        // Feeds the slide-up alpha uniform, clamped and compared the same way as the weather
        // alpha.
        float a = Math.min(Math.max(alpha, 0.0F), 1.0F);
        if (a != this.slideUpAlpha) {
            this.slideUpAlpha = a;
            this.dirty.set(true);
        }
    }

    public void setOffsetY(float a) {
        // Only a changed offset triggers a redraw.
        if (this.offsetY != a) {
            this.dirty.set(true);
            this.offsetY = a;
            EffectLog.logDebugTag("BackgroundEffect", "setOffsetY" + this.offsetY);
        }
    }

    public void setNextParams(int w, int h, TimeInfo params) {
        synchronized (this.lock) {
            // Nothing is marked when the size and parameters all match the stored ones, so
            // repeating the same call costs no rebuild.
            if (this.nextWidth != w || this.nextHeight != h || !this.nextParams.equals(params)) {
                this.nextDirty = true;
                this.nextWidth = w;
                this.nextHeight = h;
                // The caller's object is not kept: a clone is stored, or a new TimeInfo when
                // params is null.
                this.nextParams = params == null ? new TimeInfo() : params.clone();
                this.dirty.set(true);
            }
        }
    }

    public void setCurrentParams(int w, int h, TimeInfo params) {
        synchronized (this.lock) {
            if (this.currentWidth != w || this.currentHeight != h || !this.currentParams.equals(params)) {
                this.currentDirty = true;
                this.currentWidth = w;
                this.currentHeight = h;
                // Same rules as setNextParams, applied to the texture bound as the source.
                this.currentParams = params == null ? new TimeInfo() : params.clone();
                this.dirty.set(true);
            }
        }
    }

    @Override
    public void dispose()
    {
        super.dispose();
        EffectLog.logDebugTag("BackgroundEffect", "BackgroundEffect disposed!");
        Disposer.dispose(this.baseShader);
        Disposer.dispose(this.bgShader);
        Disposer.dispose(this.effectShader);
        Disposer.dispose(this.blendRenderer);
        Disposer.dispose(this.generator);
        Disposer.dispose(this.renderPass);
        // Textures and the target are released through Disposer and their references cleared
        // afterwards.
        Disposer.dispose(this.currentTexture);
        Disposer.dispose(this.nextTexture);
        this.renderPass = null;
        this.currentTexture = null;
        this.nextTexture = null;
    }
}
