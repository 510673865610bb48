/*
 * Renders hail as particle trails using two half-size framebuffers. Each draw adds new particles
 * from a fractional spawn accumulator. It then runs six sub-steps: particles are drawn into fboA,
 * fboA is blended with the previous fboB contents back into fboB, and the particles advance.
 * Finally fboB is composited to the screen with the current alpha and mirror flag. The constructor
 * picks the config, which initResources needs for particleCount. resize then creates the
 * framebuffers, and setWindParams supplies alpha, speed and offsetY for later draws.
 */
package hail;

import android.opengl.GLES20;

import com.oplus.weathereffect.AdditionInfo;
import com.valberen.gdxlite.graphics.texture.Texture;

import util.Disposer;
import effect.Effect2;
import framebuffer.FrameBuffer;
import shader.ShaderProgram;
import glformat.GlTextureFormat;
import graphics.PostProcessPass;
import binder.TextureBinder;
import weather3.FoldState;

/**
 * 冰雹渲染器
 */
public class HailRenderer extends Effect2 {

    private float alpha = 1;
    private float speed = 1;
    private int offsetY;

    /**
     * Carries the fractional remainder of the spawn count from frame to frame.
     */
    private float time;
    private int viewWidth;
    /**
     * Framebuffers are viewWidth / 2 by halfHeight / 2. A 1080 × 2400 view gives halfHeight 1200
     * and 540 × 600 buffers.
     */
    private int halfHeight;

    private PostProcessPass postEffect;

    private HailParticles particles;
    private HailSpawner spawner;
    private Texture particleTexture;

    private ShaderProgram particleShader;
    private ShaderProgram blendShader;
    private ShaderProgram finalShader;

    /**
     * Holds only the particles drawn in the current sub-step.
     */
    private FrameBuffer fboA; // 用于绘制新帧  粒子+blend + dof
    /**
     * Accumulates blended sub-steps and is the texture shown on screen.
     */
    private FrameBuffer fboB;// 保存历史帧

    private HailConfig config;
    private float pointSizeScale = 1;
    private HailType type;//冰雹类型
    private AdditionInfo additionInfo;
    /**
     * Passed as a float uniform: 0 for LEFTWIND, 1 for every other wind direction.
     */
    private float needMirror;

    public HailRenderer(HailType type, AdditionInfo additionInfo) {

        // A null type falls back to Hail, and a null AdditionInfo to a default instance.
        this.type = type == null ? HailType.Hail : type;

        if (additionInfo == null) {
            additionInfo = new AdditionInfo();
        }
        this.additionInfo = additionInfo;

        needMirror = additionInfo.getWindDirection() == AdditionInfo.WindDirection.LEFTWIND ? 0 : 1;

        resolveConfig();
    }

    /**
     * 根据参数选择配置
     */
    private void resolveConfig() {
        // FOLDED selects the HAIL pair; any other fold state selects the FOLDABLE pair.
        if (additionInfo.getPhoneFoldState() == FoldState.FOLDED) {
            switch (type) {
                case Hail:
                    config = HailConfig.HAIL;
                    break;
                case HailWithThunder:
                    config = HailConfig.HAIL_WITH_RAIN_THUNDER;
                    break;
            }
        } else {
            switch (type) {
                case Hail:
                    config = HailConfig.FOLDABLE_HAIL;
                    break;
                case HailWithThunder:
                    config = HailConfig.FOLDABLE_HAIL_WITH_RAIN_THUNDER;
                    break;
            }
        }
    }

    private void releaseResources() {

        Disposer.dispose(particleShader);
        Disposer.dispose(blendShader);
        Disposer.dispose(finalShader);
        Disposer.dispose(postEffect);
        Disposer.dispose(particles);
        Disposer.dispose(particleTexture);
        Disposer.dispose(fboA);
        // The framebuffer fields are nulled after disposal; the other fields keep their
        // references.
        fboA = null;
        Disposer.dispose(fboB);
        fboB = null;
    }

    @Override
    public void dispose() {
        releaseResources();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        viewWidth = getWidth();
        halfHeight = getHeight() / 2;

        // Both framebuffers are rebuilt on every resize at the new size.
        Disposer.dispose(fboA);
        fboA = new FrameBuffer(GlTextureFormat.RG8, viewWidth / 2, halfHeight / 2, false);

        Disposer.dispose(fboB);
        fboB = new FrameBuffer(GlTextureFormat.RG8, viewWidth / 2, halfHeight / 2, false);
    }

    public void initResources() {
        // Releasing first also disposes any framebuffers resize already created, so resize has to
        // run after this.
        releaseResources();

        particleShader = new ShaderProgram("hail/hail.vert", "hail/hail.frag");
        blendShader = new ShaderProgram("base.vert", "hail/blend.frag");
        finalShader = new ShaderProgram("base.vert", "hail/final.frag");

        postEffect = new PostProcessPass(true, true);

        particles = new HailParticles(config.particleCount, config.bounceFactor);

        particleTexture = new Texture("hail/particle_dof_blur_1_8.png");
        Texture.TextureWrap wrapU = Texture.TextureWrap.ClampToEdge;
        Texture.TextureWrap wrapV = Texture.TextureWrap.ClampToEdge;
        particleTexture.setWrap(wrapU, wrapV);
    }


    public void draw(float delta, TextureBinder textures) {
        // The spawner is created on the first draw from the chosen config.
        if (spawner == null)
            spawner = new HailSpawner(config.angleMin, config.angleMax, config.speedMin, config.speedMax);

        // Accumulator example at spawnRate 5.5 and speed 1: time becomes 1, spawn is (int) 5.5 =
        // 5, and time drops by 5 / 5.5 = 0.909, leaving 0.091. At speed 1/6 the first frame spawns
        // nothing.
        time += speed;
        int spawn = (int) (time * config.spawnRate);
        time -= spawn / config.spawnRate;
        spawner.spawn(particles, spawn, config.offsetX, config.offsetY);

        // The first sub-step gets delta/15 + 9·delta/15 and the next five get delta/15 each, so
        // the six steps add up to exactly delta times speed.
        float stepDelta = delta * 9.0f / 15;
        /**
         * step process 更新例子  绘制前一帧模糊帧  粒子帧 混合后绘制一帧 （共执行6次)
         * 其中模糊帧是通过blend粒子纹理和模糊的粒子帧得到的
         */
        for (int i = 0; i < 6; i++) {
            fboA.begin();
            // Particle colours are added over the cleared black target with one-minus-source-alpha
            // blending.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            particleShader.begin();
            particleShader.setUniformi("u_texDot",  textures.bind(particleTexture));
            particleShader.setUniformf("u_pointSizeScale", pointSizeScale);
            particles.render(particleShader);
            particleShader.end();
            // The region passed is x 0, y offsetY + height − halfHeight, width viewWidth, height
            // halfHeight; for a 2400-pixel height and offsetY 0 that is y 1200, height 1200.
            fboA.end(0, offsetY + getHeight() - halfHeight, viewWidth, halfHeight);

            fboB.beginCapture();
            // With blending off, the blend shader's output replaces fboB's pixels rather than
            // stacking on them. Blending is turned back on before the next sub-step draws
            // particles.
            GLES20.glDisable(GLES20.GL_BLEND);
            blendShader.begin();
            blendShader.setUniformi("u_texLast", textures.bind(fboB.getTexture()));
            blendShader.setUniformi("u_texNew", textures.bind(fboA.getColorTexture()));
            postEffect.render(blendShader);
            blendShader.end();
            GLES20.glEnable(GLES20.GL_BLEND);

            fboB.endCapture(0, offsetY + getHeight() - halfHeight, viewWidth, halfHeight);

            // Particles advance only after they have been drawn, so each sub-step shows the
            // positions from the previous update.
            particles.update((delta / 15 + stepDelta) * speed);
            stepDelta = 0;
        }

        //绘制至界面
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        finalShader.begin();
        finalShader.setUniformi("u_tex0", textures.bind(fboB.getTexture()));
        finalShader.setUniformf("u_alpha", alpha);
        finalShader.setUniformf("u_needMirror", needMirror);
        postEffect.render(finalShader);
        finalShader.end();
        // Restores the full-screen viewport after the framebuffer passes.
        GLES20.glViewport(0, 0, getWidth(), getHeight());
    }

    public void setPointSizeScale(float pointSizeScale) {
        this.pointSizeScale = pointSizeScale;
    }

    /**
     * 参数自定义语义
     *
     * @param alpha   透明度
     * @param speed   速度
     * @param offsetY y的偏移
     */
    public void setWindParams(float alpha, float speed, int offsetY) {
        this.alpha = alpha;
        this.speed = speed;
        this.offsetY = offsetY;
    }
}
