/*
 * Draws a repeating lightning flash as a full-screen shader pass over a texture. render advances a
 * clock that wraps every ThunderConfig.totalSpan and draws only during the first shortSpan of each
 * cycle, where updateFlash turns the clock into a frame index and two strengths passed as
 * uniforms. loadResources must run before render, and resize supplies the aspect ratio used to fit
 * the texture.
 */
package app.effect.thunder;

import android.opengl.GLES20;

import app.thunder.ThunderConfig;

import shader.ShaderProgram;

import graphics.PostProcessPass;

import effect.Effect2;

import binder.TextureBinder;

import util.Disposer;

public class ThunderFlashEffect extends Effect2 {
    /**
     * Position inside the current flash cycle, kept in [0, totalSpan) by render.
     */
    private long elapsedTime;
    //闪电
    private PostProcessPass flashRenderer;
    private ShaderProgram flashShader;
    private com.valberen.gdxlite.graphics.texture.Texture flashTexture;
    private int flashIndex;
    private float lightStrength;
    private float flashStrength;
    private float alpha;
    private float aspect;

    public ThunderFlashEffect() {
        aspect = 0.01f;
        flashIndex = 0;
        lightStrength = 0.0f;
        flashStrength = 0.0f;
        alpha = 1;
        elapsedTime = 0;
    }

    @Override
    public void dispose() {
        Disposer.dispose(flashShader);
        Disposer.dispose(flashRenderer);
        Disposer.dispose(flashTexture);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // Height is clamped to 1 and the ratio to at least 0.01, so the division in render never
        // divides by zero; 1080x2400 gives 0.45.
        aspect = Math.max(width / (float) Math.max(height, 1), 0.01f);
    }

    public void loadResources() {
        // Releasing first lets this run again without keeping the previous shader, pass and
        // texture.
        dispose();
        flashShader = new ShaderProgram("base.vert", "thunder/flashSprite.frag");
        flashRenderer = new PostProcessPass(true, false);
        flashTexture = new com.valberen.gdxlite.graphics.texture.Texture("thunder/flash.png");
        flashTexture.setWrap(
                com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge,
                com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge
        );
    }

    public long loopTime(long delay) {
        int span = ThunderConfig.totalSpan;
        // Rounds delay down to whole cycles and adds the time left in the current one: span 1000,
        // delay 2500, elapsedTime 300 give 2000 + 700 = 2700.
        return ((delay / span) * span) + (span - elapsedTime);
    }

    public void render(float deltaMillis, TextureBinder textureBinder) {
        // The compound assignment truncates the scaled float to long before the modulo wraps it
        // into the cycle.
        elapsedTime += 1000 * deltaMillis;
        elapsedTime %= ThunderConfig.totalSpan;
        // Past shortSpan nothing is drawn and the flash fields keep their last values until the
        // next cycle.
        if (elapsedTime > ThunderConfig.shortSpan) {
            return;
        }
        updateFlash(elapsedTime);
        // This blend mode applies only to the flash pass and is set back to source-alpha blending
        // afterwards for later draws.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_DST_ALPHA);
        flashShader.begin();
        flashShader.setUniformf("u_lightStrength", lightStrength * alpha);
        flashShader.setUniformf("u_flashStrength", flashStrength * alpha);
        flashShader.setUniform2f("u_resolution", (float) getWidth(), (float) getHeight());
        flashShader.setUniformf("u_flashTexAspect", (((flashTexture.getWidth() * 1.0f) / flashTexture.getHeight()) / aspect));
        flashShader.setUniformi("u_texFlash", textureBinder.bind(flashTexture));
        flashShader.setUniformi("u_flashIndex", flashIndex);
        flashShader.setUniformf("u_alpha", alpha);
        flashRenderer.render(flashShader);
        flashShader.end();
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }


    private void updateFlash(long now) {
        int index;
        // now 100 gives frame 0, 300 gives frame 1, 700 gives frame 2.
        if (now < 167) {
            index = 0;
        } else {
            index = now < 601 ? 1 : 2;
        }
        flashIndex = index;
        flashStrength = ThunderConfig.lightStrengthAt(now);
        // progress reaches 1 at 450; the two smoothStep windows span 0 to 200 and 350 to 450.
        float progress = Math.min((now * 1.0f) / 450, 1.0f);

        lightStrength = app.graphics.math.Curves.smoothStep(0.0f, 0.444445f, progress)
                - app.graphics.math.Curves.smoothStep(0.777778f, 1.0f, progress);

    }

}
