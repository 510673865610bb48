/*
 * Draws daytime fog each frame in two passes. First a smoke shader renders into a quarter-size
 * single-channel offscreen buffer. Then a fog shader combines that buffer with a gradient texture
 * and draws it on screen, scaled by the effect's alpha. The constructor picks the wind parameters
 * from the AdditionInfo wind level, compiles the shaders and builds the gradient. The offscreen
 * buffer is created lazily on the first update, and dispose releases every GL object and turns
 * host continuous rendering off again.
 */
package weather;

import android.opengl.GLES20;

import background.TextureGenerator;

import com.oplus.weathereffect.AdditionInfo;
import com.valberen.gdxlite.graphics.texture.Texture;

import framebuffer.FrameBuffer;

import glformat.GlTextureFormat;

import shader.ShaderProgram;
import binder.TextureBinder;

import graphics.PostProcessPass;

import util.Disposer;

import weather3.EffectLog;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

public class FogDaytimeEffect extends WeatherEffect {

    private static final String TAG = "FogDaytimeEffect";

    private PostProcessPass fogRenderer;
    private PostProcessPass smokeRenderer;
    private TextureBinder textureBinder;
    private ShaderProgram fogShader;
    private ShaderProgram smokeShader;
    private FrameBuffer frameBuffer;
    private AdditionInfo additionInfo;
    /**
     * Chosen once at construction; its four values are sent to the smoke shader as uniforms on
     * every frame.
     */
    private WindStrength windStrength;
    private Texture gradientTexture;

    public FogDaytimeEffect(WeatherEffectHost host, int w, int h, AdditionInfo info) {
        super(host, w, h);
        EffectLog.logDebugTag(TAG, "FogDaytimeEffect created!");
        additionInfo = info;
        // additionInfo must be assigned first, because initWindLevel reads its wind level.
        initWindLevel();
        initResources(w, h);
    }

    private void initResources(int w, int h) {
        smokeShader = new ShaderProgram("base.vert", "fog/smoke.frag");
        fogShader = new ShaderProgram("base.vert", "fog/fog.frag");
        fogRenderer = new PostProcessPass(true, false);
        smokeRenderer = new PostProcessPass(true, true);
        textureBinder = new binder.TextureBinder(0, 6, 3);

        // 生成渐变纹理
        TextureGenerator textureGenerator = new TextureGenerator();
        textureGenerator.setSize(w, h);
        gradientTexture = textureGenerator.renderGradient(new float[]{
                0.87058824f, 0.88235295f, 0.8980392f, 1.0f,
                0.40392157f, 0.5137255f, 0.627451f, 1.0f
        });
        // The generator is needed only to produce the texture, so it is released at once; the
        // texture is kept and released in dispose.
        Disposer.dispose(textureGenerator);
        // With mirrored repeat, coordinates outside 0..1 reflect back instead of clamping or
        // tiling with a visible seam.
        gradientTexture.setWrap(
                Texture.TextureWrap.MirroredRepeat,
                Texture.TextureWrap.MirroredRepeat);

        // 启用持续渲染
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
    protected boolean canRenderContinuously() {
        // Asks for continuous rendering only while the base class reports that the effect is
        // ending.
        return isEnding();
    }

    @Override
    public void updateEffect(float deltaTime) {
        // 初始化离屏缓冲区
        if (frameBuffer == null) {
            // Width and height are each divided by 4 with integer division, so a 1080x2400 surface
            // gives a 270x600 buffer. The buffer is kept until dispose.
            frameBuffer = new FrameBuffer(
                    GlTextureFormat.R8,
                    getWidth() / 4,
                    getHeight() / 4, false);
        }

        // 绑定GL状态
        textureBinder.begin();
        frameBuffer.begin();
        // Blending is off while smoke is written to the offscreen buffer, so each pixel is
        // replaced rather than mixed with old content.
        GLES20.glDisable(GLES20.GL_BLEND);

        // 渲染烟雾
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

        // 渲染最终效果
        frameBuffer.end(0, getTranslationY(), getWidth(), getHeight());
        // Blending is turned back on so the fog, scaled by u_alpha, mixes with what is already on
        // screen.
        GLES20.glEnable(GLES20.GL_BLEND);
        fogShader.begin();
        // Texture units are handed out by the binder, which is open from begin to end. The
        // gradient is bound first, then the smoke buffer's color texture.
        fogShader.setUniformi("u_tex0",
                textureBinder.bind(gradientTexture));
        fogShader.setUniformi("u_tex1",
                textureBinder.bind(frameBuffer.getColorBufferTexture()));
        fogShader.setUniformf("u_alpha", getAlpha());
        fogRenderer.render(fogShader);
        fogShader.end();

        // Closes the binder scope opened at the start of the frame.
        textureBinder.end();
    }

    @Override
    public int getRenderPasses() {
        return 30;
    }

    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag(TAG, "FogDaytimeEffect destroyed!");

        Disposer.dispose(fogRenderer);
        Disposer.dispose(smokeRenderer);
        Disposer.dispose(smokeShader);
        Disposer.dispose(fogShader);
        Disposer.dispose(frameBuffer);
        // Cleared so that a later updateEffect builds a new buffer instead of using the released
        // one.
        frameBuffer = null;
        Disposer.dispose(gradientTexture);

        // 禁用持续渲染
        setHostContinuousRendering(false);
    }
}
