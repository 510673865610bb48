/*
 * Draws timed full-screen lightning and flash in a single shader pass, driven by a clock that
 * repeats every 2801 ms. render advances elapsed, picks a new lightning frame whenever a cycle
 * wraps, and draws only during the first 801 ms. From elapsed, updateStrengths derives the flash
 * keyframe level, the flash stage and a rise-and-fall light curve. The lightning texture is loaded
 * lazily whenever displayedIndex differs from nextIndex. The frame set depends on the device's
 * fold state. loadResources must run before render, since it creates the shader, the pass and the
 * flash texture.
 */
package app.thunder;

import android.opengl.GLES20;

import com.oplus.weathereffect.AdditionInfo;
import com.valberen.gdxlite.graphics.texture.Texture;

import app.graphics.math.Curves;
import app.graphics.math.MathUtils;

import binder.TextureBinder;

import effect.Effect2;

import shader.ShaderProgram;

import graphics.PostProcessPass;

import util.Disposer;

import weather3.FoldState;

public class ThunderRenderer extends Effect2 {
    private float alpha;
    private float aspect;
    private float flashStrength;
    private Texture flashTexture;
    /**
     * Stage 0, 1 or 2, switched at 167 and 601 ms. These match the cumulative times of the flash
     * keyframes.
     */
    private int flashIndex;

    private float lightStrength;
    private Texture lightTexture;

    private long elapsed;
    private AdditionInfo additionInfo;
    /**
     * A value of -1 means no lightning texture is loaded. This forces a load on the next drawn
     * frame.
     */
    private int displayedIndex;
    private int nextIndex;
    private ShaderProgram shader;
    private PostProcessPass shaderBatch;

    public ThunderRenderer(AdditionInfo additionInfo) {
        this.aspect = 0.01f;
        this.displayedIndex = -1;
        this.nextIndex = 0;
        this.flashIndex = 0;
        this.lightStrength = 0.0f;
        this.flashStrength = 0.0f;
        this.alpha = 1.0f;
        this.elapsed = 0L;
        this.additionInfo = additionInfo == null ? new AdditionInfo() : additionInfo;
    }

    // Lightning fades in and out over the first 450 ms of the cycle.
    private void updateStrengths(long time) {
        // The light curve rises over progress 0 to 0.444445, which is 0 to 200 ms. It falls over
        // 0.777778 to 1, which is 350 to 450 ms.
        this.flashIndex = time < 167 ? 0 : time < 601 ? 1 : 2;
        this.flashStrength = ThunderConfig.lightStrengthAt(time);
        float progress = Math.min((time * 1.0f) / 450.0f, 1.0f);
        this.lightStrength = Curves.smoothStep(0.0f, 0.444445f, progress);
        this.lightStrength -= Curves.smoothStep(0.777778f, 1.0f, progress);
    }

    /**
     * Retries until the value differs from the current index, so the same frame never plays twice
     * in a row.
     */
    private void pickNextIndex() {
        int i;
        do {
            i = MathUtils.random(4);
        } while (this.nextIndex == i);
        this.nextIndex = i;
    }

    @Override
    public void dispose() {
        Disposer.dispose(this.shader);
        Disposer.dispose(this.shaderBatch);
        Disposer.dispose(this.flashTexture);
        Disposer.dispose(this.lightTexture);
        this.lightTexture = null;
        // Resetting the index makes render rebuild the lightning texture, which loadResources does
        // not create.
        this.displayedIndex = -1;
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // Guards against a zero height and keeps the ratio at or above 0.01, since it is used as a
        // divisor. For example, 1080 by 2400 gives 0.45.
        this.aspect = Math.max((float) width / Math.max(height, 1), 0.01f);
    }

    public void loadResources() {
        // Releases any objects from an earlier load before creating new ones.
        dispose();
        this.shader = new ShaderProgram("base.vert", "thunder/thunderSprite.frag");
        this.shaderBatch = new PostProcessPass(true, false);
        this.flashTexture = new Texture("thunder/flash.png");
        this.flashTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
    }

    /**
     * Time left in the current cycle plus the whole cycles in delay. Example with elapsed 300: delay
     * 1000 gives 2501, delay 6000 gives 2501 + 2 x 2801 = 8103.
     */
    public long wrapTime(long delay) {
        int span = ThunderConfig.totalSpan;
        return (span - this.elapsed) + ((delay / span) * span);
    }

    public void render(float delta, TextureBinder textureBinder) {
        // Elapsed time in milliseconds, wrapped to one thunder cycle.
        this.elapsed = (long) (this.elapsed + (delta * 1000.0f));
        // The frame change is decided before the modulo, while a wrap is still detectable.
        if (this.elapsed >= ThunderConfig.totalSpan) {
            pickNextIndex();
        }
        this.elapsed %= ThunderConfig.totalSpan;
        // Times from 802 to 2800 ms are the quiet part of the cycle and draw nothing.
        if (this.elapsed > ThunderConfig.shortSpan) {
            return;
        }
        updateStrengths(this.elapsed);
        // Additive blending is used for this pass only. The standard alpha blend is restored after
        // the pass ends.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_DST_ALPHA);
        if (this.displayedIndex != this.nextIndex) {
            this.displayedIndex = this.nextIndex;
            Disposer.dispose(this.lightTexture);
            // The fold state is read only when the index changes. A fold change takes effect from
            // the next new frame.
            this.lightTexture = this.additionInfo.getPhoneFoldState() == FoldState.FOLDED ? new Texture(ThunderConfig.lightningFramesA[this.nextIndex]) : new Texture(ThunderConfig.lightningFramesB[this.nextIndex]);
        }
        this.shader.begin();
        this.shader.setFloat("u_lightStrength", this.lightStrength * this.alpha);
        this.shader.setFloat("u_flashStrength", this.flashStrength * this.alpha);
        this.shader.setVec2("u_resolution", getWidth(), getHeight());
        this.shader.setFloat("u_lightTexAspect", (this.lightTexture.getWidth() * 1.0f / this.lightTexture.getHeight()) / this.aspect);
        this.shader.setFloat("u_flashTexAspect", (this.flashTexture.getWidth() * 1.0f / this.flashTexture.getHeight()) / this.aspect);
        this.shader.setInt("u_texLight", textureBinder.bind(this.lightTexture));
        this.shader.setInt("u_texFlash", textureBinder.bind(this.flashTexture));
        this.shader.setInt("u_flashIndex", this.flashIndex);
        this.shader.setFloat("u_alpha", this.alpha);
        this.shaderBatch.render(this.shader);
        this.shader.end();
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
