/*
 * Builds a background texture from a weather id and time information. Most cases load an asset or
 * render a palette gradient chosen by EffectPalettes. For weather ids 1 and 4 with sunrise before
 * sunset, unless the second argument is 260, it builds a morning-style and a night-style texture.
 * It hands both to a GradientBackground pass, with the transition progress as offset, and renders
 * that into a half-size framebuffer. init creates the gradient renderer and the transition pass,
 * so it must precede setSize and the create methods; dispose clears them again.
 */
package background;

import android.opengl.GLES20;

import binder.TextureBinder;

import com.valberen.gdxlite.graphics.texture.Texture;

import framebuffer.FrameBuffer;

import glformat.GlTextureFormat;

import lifecycle.Disposable;
import util.Disposer;

import weather3.EffectPalettes;
import weather3.GradientBackground;
import weather3.TimeInfo;

public class BackgroundGenerator implements Disposable
{
    /**
     * Each array holds a start and an end RGBA colour, eight floats, in the layout renderGradient
     * reads.
     */
    private static final float[] morningColors = {0.5372549f, 0.6431373f, 0.91764706f, 1f, 0.08235294f, 0.28235295f, 0.8f, 1f};
    private static final float[] dayColors = {0.5372549f, 0.6431373f, 0.91764706f, 1f, 0.08235294f, 0.28235295f, 0.8f, 1f};
    private static final float[] nightColors = {0.11372549f, 0.12941177f, 0.17254902f, 1f, 0.02745098f, 0.05490196f, 0.11372549f, 1f};
    private static final float[] cloudyDayColors = {0.5058824f, 0.69803923f, 0.87058824f, 1f, 0.03529412f, 0.43137255f, 0.8f, 1f};
    private static final float[] cloudyNightColors = {0.11372549f, 0.12941177f, 0.17254902f, 1f, 0.02745098f, 0.05490196f, 0.11372549f, 1f};
    private TextureGenerator textureGenerator;
    private int height;
    private GradientBackground transitionPass;
    private Texture morningTexture;
    private Texture nightTexture;
    private TextureBinder sourceTexture;
    /**
     * The current and next results use separate targets, so building one does not free the other's
     * texture.
     */
    FrameBuffer renderTargetA;
    FrameBuffer renderTargetB;
    FrameBuffer renderTargetC;
    private int width;

    private boolean isInRange(int start, int end, int target) {
        // Half-open range [start, end) that is empty when start >= end. With start 960 and end
        // 1080, 960 is inside and 1080 is not.
        return start < end && target >= start && target < end;
    }

    private Texture createNightTexture(TimeInfo params, int id) {
        boolean isCloudy = id == 4;
        // This is checked first, so the 120 units before sunset pick the nightfall asset even
        // though they also lie between sunrise and sunset; id 4 selects the cloudy variants.
        if (isInRange(params.getSunsetTime() - 120, params.getSunsetTime(), params.getCurrentTime())) {
            return new Texture(isCloudy ? "bg/bg_cloudy_nightfall.webp" : "bg/bg_sun_nightfall.webp");
        }
        if (isInRange(params.getSunriseTime(), params.getSunsetTime(), params.getCurrentTime())) {
            return this.textureGenerator.renderGradient(isCloudy ? cloudyDayColors : dayColors);
        }
        // Outside both ranges, including when sunrise is not before sunset, the night gradient is
        // used.
        return this.textureGenerator.renderGradient(isCloudy ? cloudyNightColors : nightColors);
    }

    private Texture createMorningTexture(TimeInfo params, int id) {
        boolean isCloudy = id == 4;
        // In the 120 units after sunrise, cloudy weather loads an asset and other weather renders
        // the morning gradient.
        if (isInRange(params.getSunriseTime(), params.getSunriseTime() + 120, params.getCurrentTime())) {
            return isCloudy ? new Texture("bg/bg_cloudy_morning.webp") : this.textureGenerator.renderGradient(morningColors);
        }
        if (isInRange(params.getSunriseTime(), params.getSunsetTime(), params.getCurrentTime())) {
            return this.textureGenerator.renderGradient(isCloudy ? cloudyDayColors : dayColors);
        }
        return this.textureGenerator.renderGradient(isCloudy ? cloudyNightColors : nightColors);
    }

    private Texture renderBackgroundA(TimeInfo params, int id) {
        // prepareTextures replaces both source textures before drawing; on every call the previous
        // framebuffer is disposed and a new half-size one created.
        prepareTextures(params, id);
        if (this.renderTargetB != null) {
            this.renderTargetB.dispose();
        }
        this.renderTargetB = new FrameBuffer(GlTextureFormat.RGBA8888, this.width / 2, this.height / 2, false);
        this.renderTargetB.begin();
        GLES20.glClear(16384);
        // The transition pass blends the two prepared textures, using the offset set in
        // prepareTextures.
        this.transitionPass.draw(0.0f, sourceTexture);
        // Ending with the full size sets the viewport back after drawing at half size.
        this.renderTargetB.end(0, 0, this.width, this.height);
        return this.renderTargetB.getColorBufferTexture();
    }

    /**
     * Same steps as renderBackgroundA but into renderTargetA, so the current texture and the next
     * one come from different framebuffers.
     */
    private Texture renderBackgroundB(TimeInfo params, int weatherId) {
        prepareTextures(params, weatherId);
        if (this.renderTargetA != null) {
            this.renderTargetA.dispose();
        }
        this.renderTargetA = new FrameBuffer(GlTextureFormat.RGBA8888, this.width / 2, this.height / 2, false);
        this.renderTargetA.begin();
        GLES20.glClear(16384);
        this.transitionPass.draw(0.0f, sourceTexture);
        this.renderTargetA.end(0, 0, this.width, this.height);
        return this.renderTargetA.getColorBufferTexture();
    }

    private boolean isNightMode(int weatherId, TimeInfo timeInfo) {
        // True only for weather ids 1 and 4, with params present and sunrise strictly before
        // sunset.
        return (weatherId == 1 || weatherId == 4) && timeInfo != null && timeInfo.getSunriseTime() < timeInfo.getSunsetTime();
    }

    private void prepareTextures(TimeInfo params, int id) {
        this.transitionPass.setOffset(params.getTransitionProgress());
        // Old textures are disposed before new ones are made, so the generator holds at most one
        // morning and one night texture.
        Disposer.dispose(this.morningTexture);
        Disposer.dispose(this.nightTexture);
        this.morningTexture = createMorningTexture(params, id);
        this.nightTexture = createNightTexture(params, id);
        this.transitionPass.setTextures(this.morningTexture, this.nightTexture);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // The gradient renderer keeps a quarter of the height, while the transition pass receives
        // it unchanged.
        this.textureGenerator.setSize(width, height);
        this.transitionPass.resize(width, height);
    }

    @Override
    public void dispose() {
        Disposer.dispose(this.transitionPass);
        Disposer.dispose(this.nightTexture);
        this.nightTexture = null;
        Disposer.dispose(this.morningTexture);
        this.morningTexture = null;
        Disposer.dispose(this.renderTargetA);
        this.renderTargetA = null;
        Disposer.dispose(this.renderTargetB);
        this.renderTargetB = null;
        Disposer.dispose(this.renderTargetC);
        this.renderTargetC = null;
        // textureGenerator is nulled, so init has to run again before any texture is created, as
        // BackgroundEffect.resize does.
        Disposer.dispose(this.textureGenerator);
        this.textureGenerator = null;
    }

    public void init(TextureBinder textureBinder) {
        this.transitionPass = new GradientBackground(true);
        this.transitionPass.init();
        // The binder is shared with the caller and passed to every transition draw.
        this.sourceTexture = textureBinder;
        this.textureGenerator = new TextureGenerator();
    }

    Texture createBaseTexture(int h, int weatherId) {
        // An asset path takes precedence over a palette; with neither, null is returned.
        String backgroundPath = EffectPalettes.getBackgroundPath(h, weatherId);
        if (backgroundPath != null) {
            return new Texture(backgroundPath);
        }
        float[] palette = EffectPalettes.getPalette(h, weatherId);
        if (palette != null) {
            return this.textureGenerator.renderGradient(palette);
        }
        return null;
    }

    Texture createNextTexture(int width, int height, TimeInfo params) {
        // The first argument serves as the weather id for isNightMode and as the first value for
        // createBaseTexture; a second argument of 260 always takes the base path.
        if (!isNightMode(width, params) || height == 260) {
            return createBaseTexture(width, height);
        }
        return renderBackgroundA(params, width);
    }

    Texture createCurrentTexture(int width, int height, TimeInfo params) {
        if (!isNightMode(width, params) || height == 260) {
            return createBaseTexture(width, height);
        }
        return renderBackgroundB(params, width);
    }
}
