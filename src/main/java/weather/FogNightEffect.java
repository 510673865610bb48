/*
 * Draws night fog with the same smoke pass as the daytime effect, into a quarter-size offscreen
 * buffer in R16F half-float format. The night fog shader then draws that buffer to the screen as
 * its only texture, with no gradient, scaled by the effect's alpha. Wind parameters are chosen
 * from AdditionInfo at construction. The buffer is created on the first update and, with the
 * shaders and passes, released in dispose, which also turns host continuous rendering off.
 */
package weather;

import com.oplus.weathereffect.AdditionInfo;

import framebuffer.FrameBuffer;

import glformat.GlTextureFormat;

import shader.ShaderProgram;
import binder.TextureBinder;

import graphics.PostProcessPass;

import util.Disposer;

import weather3.EffectLog;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

public class FogNightEffect extends WeatherEffect {

    private static final String TAG = "FogNightEffect";

    private PostProcessPass fogRenderer;
    private PostProcessPass smokeRenderer;
    private TextureBinder textureBinder;
    private ShaderProgram fogShader;
    private ShaderProgram smokeShader;
    private FrameBuffer frameBuffer;
    private AdditionInfo additionInfo;
    private WindStrength windStrength;

    public FogNightEffect(WeatherEffectHost host, int w, int h, AdditionInfo info) {
        super(host, w, h);
        EffectLog.logDebugTag(TAG, "FogNightEffect created!");
        additionInfo = info;
        // additionInfo must be assigned first, because initWindLevel reads its wind level.
        initWindLevel();
        initResources();
    }

    private void initResources() {
        smokeShader = new ShaderProgram("base.vert", "fog/smoke.frag");
        fogShader = new ShaderProgram("base.vert", "fog/fog_night.frag");
        fogRenderer = new PostProcessPass(true, false);
        smokeRenderer = new PostProcessPass(true, true);
        textureBinder = new binder.TextureBinder(0, 6, 2);

        // Turned back off in dispose.
        setHostContinuousRendering(true);
    }

    private void initWindLevel() {
        windStrength = switch (additionInfo.getWindLevel()) {
            case MIDDLE -> WindStrength.MIDDLE_WIND;
            case HEAVY -> WindStrength.HEAVY_WIND;
            default -> WindStrength.LIGHT_WIND;
        };
    }

    @Override
    public void updateEffect(float deltaTime) {
        if (frameBuffer == null) {
            // Each side is a quarter of the surface, rounded down, so a 720x1600 surface gives
            // 180x400. A half-float channel keeps more precision than an 8-bit one.
            frameBuffer = new FrameBuffer(
                    GlTextureFormat.R16F,
                    getWidth() / 4,
                    getHeight() / 4,
                    false);
        }

        textureBinder.begin();
        // The smoke pass draws into the offscreen buffer until end is called.
        frameBuffer.begin();

        smokeShader.begin();
        smokeShader.setUniformf("u_time", getElapsedTime());
        smokeShader.setUniformf("u_aspect", getAspectRatio());
        smokeShader.setUniformi("u_period", 0);
        smokeShader.setUniformf("u_x_scale", windStrength.xScale);
        smokeShader.setUniformf("u_y_scale", windStrength.yScale);
        smokeShader.setUniformf("u_move_speed", windStrength.moveSpeed);
        smokeShader.setUniformf("u_change_speed", windStrength.changeSpeed);
        smokeRenderer.render(smokeShader);
        smokeShader.end();

        // Ends offscreen drawing. Its arguments set the full-size on-screen area, shifted by
        // getTranslationY, for the fog pass.
        frameBuffer.end(0, getTranslationY(), getWidth(), getHeight());

        fogShader.begin();
        // The texture unit comes from the binder opened at the start of the frame and closed after
        // the fog pass.
        fogShader.setUniformi("u_tex0",
                textureBinder.bind(frameBuffer.getColorBufferTexture()));
        fogShader.setUniformf("u_alpha", getAlpha());
        fogRenderer.render(fogShader);
        fogShader.end();

        textureBinder.end();
    }

    @Override
    public int getRenderPasses() {
        return 30;
    }

    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag(TAG, "FogNightEffect destroyed!");

        Disposer.dispose(fogRenderer);
        Disposer.dispose(smokeRenderer);
        Disposer.dispose(smokeShader);
        Disposer.dispose(fogShader);
        Disposer.dispose(frameBuffer);
        // Cleared so that a later updateEffect builds a new buffer instead of using the released
        // one.
        frameBuffer = null;

        setHostContinuousRendering(false);
    }
}
