/*
 * Draws falling rain in two passes: a particle shader draws drops into a smaller offscreen frame
 * buffer, then a second shader blends that buffer onto the screen along with a mirror flag taken
 * from the wind direction. The constructor picks a RainType preset from the rain level, the wind
 * level and the fold state, and builds the drop spawner from that preset. resize has to run before
 * render or applyWind because it creates the camera. createResources has to run before render
 * because it makes the shaders, textures, particle batch and post-process pass. setFlow supplies
 * the clock and the opacity that each render uses, and dispose frees the GPU objects.
 */
package weather2;

import static android.opengl.GLES20.*;

import com.oplus.weathereffect.AdditionInfo;
import com.valberen.gdxlite.graphics.texture.Texture;

import app.graphics.math.Vector3;
import shader.ShaderProgram;
import camera.PerspectiveCamera2;
import framebuffer.FrameBuffer;
import graphics.PostProcessPass;
import weather3.FoldState;
import glformat.GlTextureFormat;
import util.Disposer;
import binder.TextureBinder;
import effect.Effect2;

/**
 * <pre>
 * Rain effect
 *
 * @see RainDropSpawner
 */
public class RainEffect2 extends Effect2 {
    //Initial camera position
    private static final Vector3 INITIAL_CAMERA_POSITION = new Vector3(0f, 0f, 0.8f);

    //Textures
    private Texture[] textures = new Texture[3];

    //Shaders
    private ShaderProgram rainShader;
    private ShaderProgram finalShader;

    //Variables
    private float time = 0;
    /**
     * Final opacity, sent to the rain shader as u_finalAlpha; only setFlow changes it.
     */
    private float alpha = 1;
    /**
     * Multiplied with the preset's dropSpeed and with density to give the number of drops spawned
     * per render call.
     */
    private float scale = 1;
    /**
     * Sizes the particle batch when createResources runs and scales the spawn count in every
     * render call.
     */
    private float density = 1;
    /**
     * 0 when the wind comes from the left and 1 for any other direction; the final shader receives
     * it as u_needMirror.
     */
    private float mirror;
    /**
     * The screen size is divided by this to size the frame buffer. It is read only when render
     * creates the buffer, so a later setDensity has no effect until dispose has cleared the
     * buffer.
     */
    private int bufferDivisor = 2;
    /**
     * Running sum of every tilt step that applyWind accepts, used to turn the look direction.
     * Unlike tilt, it is not checked against any limit.
     */
    private float offsetAccum = 0;
    /**
     * Accumulated wind tilt. applyWind stops growth in one direction once the value reaches 140 or
     * -140, but a single step can still carry it past that, for example from 139 to 144.
     */
    private float tilt = 0;
    private AdditionInfo info;
    private RainLevel rainLevel;
    /**
     * Set once by selectPreset and supplies every size, count, angle, radius, rate, speed and
     * splash value the spawner is built with.
     */
    private RainType weatherPreset;
    private int viewportOffset;
    //Rendering
    private PerspectiveCamera2 camera;
    /**
     * render creates this lazily at the screen size divided by bufferDivisor, and dispose sets it
     * to null so the next render builds a fresh one.
     */
    private FrameBuffer frameBuffer;
    private PostProcessPass postProcess;
    private RainParticleBatch drops;
    private RainDropSpawner spawner;


    /**
     * @param rainLevel 轻中重，空传
     * @param info      附加信息
     */
    public RainEffect2(RainLevel rainLevel, AdditionInfo info) {
        // A null level falls back to MIDDLE and a null info to a default AdditionInfo, so the rest
        // of the constructor and selectPreset can read both without null checks.
        this.rainLevel = null == rainLevel ? RainLevel.MIDDLE : rainLevel;
        this.info = null == info ? new AdditionInfo() : info;
        mirror = this.info.getWindDirection() == AdditionInfo.WindDirection.LEFTWIND ? 0.0F : 1.0F;
        // This call must come before the spawner is built, because the spawner reads all of its
        // parameters from weatherPreset.
        selectPreset();
        //实力化雨点生成器
        spawner = new RainDropSpawner(new Vector3(weatherPreset.dropSize, 1.1f, 0.0f), weatherPreset.dropHeight, 0.2f, weatherPreset.emitCount, -0.1f, weatherPreset
                .spreadAngle, weatherPreset.emitRadius, weatherPreset.spawnRate, weatherPreset.dropSpeed, weatherPreset.splashSize, weatherPreset.splashSize);

    }

    /**
     * Fold state chooses the preset family, rain level the row and wind level the column. A FOLDED
     * phone gets the plain presets and any other state gets the FOLDABLE_ ones. Any rain level
     * other than MIDDLE or HEAVY uses the LIGHT row, and any wind level other than MIDDLE or HEAVY
     * uses the LIGHT_WIND preset. For example, HEAVY rain with MIDDLE wind gives
     * HEAVY_RAIN_MIDDLE_WIND when folded and FOLDABLE_HEAVY_RAIN_MIDDLE_WIND otherwise.
     */
    private void selectPreset() {
        //折叠状态
        if (info.getPhoneFoldState() == FoldState.FOLDED) {
            switch (rainLevel) {
                //中雨
                case MIDDLE:
                    // default is written first in each inner switch, but Java still tries it only
                    // when no named case matches.
                    switch (info.getWindLevel()) {
                        default:
                            weatherPreset = RainType.MIDDLE_RAIN_LIGHT_WIND;
                            break;
                        case MIDDLE:
                            weatherPreset = RainType.MIDDLE_RAIN_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            weatherPreset = RainType.MIDDLE_RAIN_HEAVY_WIND;
                            break;
                    }
                    break;
                //大雨
                case HEAVY:
                    switch (info.getWindLevel()) {
                        default:
                            weatherPreset = RainType.HEAVY_RAIN_LIGHT_WIND;
                            break;
                        case MIDDLE:
                            weatherPreset = RainType.HEAVY_RAIN_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            weatherPreset = RainType.HEAVY_RAIN_HEAVY_WIND;
                            break;
                    }
                    break;
                //小雨
                case LIGHT:
                default:
                    switch (info.getWindLevel()) {
                        default:
                            weatherPreset = RainType.LIGHT_RAIN_LIGHT_WIND;
                            break;
                        case MIDDLE:
                            weatherPreset = RainType.LIGHT_RAIN_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            weatherPreset = RainType.LIGHT_RAIN_HEAVY_WIND;
                            break;
                    }
                    break;
            }
        } else {
            //未折叠
            switch (rainLevel) {
                //中雨
                case MIDDLE:
                    switch (info.getWindLevel()) {
                        default:
                            weatherPreset = RainType.FOLDABLE_MIDDLE_RAIN_LIGHT_WIND;
                            break;
                        case MIDDLE:
                            weatherPreset = RainType.FOLDABLE_MIDDLE_RAIN_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            weatherPreset = RainType.FOLDABLE_MIDDLE_RAIN_HEAVY_WIND;
                            break;
                    }
                    break;
                //大雨
                case HEAVY:
                    switch (info.getWindLevel()) {
                        default:
                            weatherPreset = RainType.FOLDABLE_HEAVY_RAIN_LIGHT_WIND;
                            break;
                        case MIDDLE:
                            weatherPreset = RainType.FOLDABLE_HEAVY_RAIN_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            weatherPreset = RainType.FOLDABLE_HEAVY_RAIN_HEAVY_WIND;
                            break;
                    }
                    break;
                //小雨
                case LIGHT:
                default:
                    switch (info.getWindLevel()) {
                        default:
                            weatherPreset = RainType.FOLDABLE_LIGHT_RAIN_LIGHT_WIND;
                            break;
                        case MIDDLE:
                            weatherPreset = RainType.FOLDABLE_LIGHT_RAIN_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            weatherPreset = RainType.FOLDABLE_LIGHT_RAIN_HEAVY_WIND;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Only frameBuffer is set to null here; every other field keeps its disposed object.
     * createResources therefore has to run again before the next render.
     */
    @Override
    public void dispose() {
        //Dispose of shaders
        Disposer.dispose(rainShader);
        Disposer.dispose(finalShader);

        //Dispose of frame buffers
        Disposer.dispose(frameBuffer);
        frameBuffer = null;

        //Dispose of postProcess
        Disposer.dispose(postProcess);

        //Disposer of drops
        Disposer.dispose(drops);

        //Disposer of textures
        for (Texture texture :
                textures) {
            Disposer.dispose(texture);
        }
    }

    /**
     * A new camera is built on each resize, which drops any rotation applyWind gave the old
     * camera, while tilt and offsetAccum keep their values.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        // The field of view is 90 degrees at the new size. near 0.1 and far 4.0 bound the visible
        // depth, and render also sends far to the shader as u_farClip.
        camera = new PerspectiveCamera2(90f, getWidth(), getHeight());
        camera.near = 0.1f;
        camera.far = 4.0f;
        // The camera starts 0.8 units in front of the origin and looks at it, so render's focal
        // distance, taken from position.z, begins at 0.8.
        camera.position.copyFrom(INITIAL_CAMERA_POSITION);

        camera.lookAt(0.0f, 0.0f, 0.0f);
        camera.update();
    }

    /**
     * Batch capacity depends on density at the moment of this call: density 1 gives (0.3 + 0.7) *
     * 3000 = 3000 drops and density 0 gives 900. A later setDensity does not resize the batch.
     */
    public void createResources() {
        //Load rain shader
        rainShader = new ShaderProgram("rain/rain.vert", "rain/rain.frag");

        //Create particle batch
        drops = new RainParticleBatch((int) ((0.3 + 0.7 * density) * 3000));
        //Load textures
        textures[0] = new Texture("rain/rain_001.png");
        // Array position is the sampler index, because render binds textures[i] to u_tex[i]; these
        // two go to u_tex[1] and u_tex[2].
        textures[1] = new Texture("rain/rain_blur0.png");
        textures[2] = new Texture("rain/rain_circle.png");

        //Set filter
        textures[0].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        //Load final shader
        finalShader = new ShaderProgram("base.vert", "rain/final.frag");

        //Create post processing
        postProcess = new PostProcessPass(true, true);
    }

    /**
     * 应用风
     */
    void applyWind(float x, float y, float z, float s) {
        //当前的风使用角度，类似角速度
        float delTilt = (float) (z / 3.5);

        //相机旋转（有限制区间）
        if ((tilt >= 140 && delTilt >= 0) || (tilt <= -140 && delTilt
                <= 0)) {

        } else {
            //修改累计角度
            tilt = tilt + delTilt;

            //相机位置绕Y轴旋转
            camera.position.rotate(Vector3.Y, -delTilt / 160.0f);

            //雨滴偏移值累加
            offsetAccum += delTilt;

            //构建从相机指向原点的向量
            Vector3 windTarget = new Vector3(Vector3.ZERO).subtract(camera.position);

            //旋转该向量并求出观察点
            windTarget.rotate(Vector3.Y, offsetAccum / 50.0f);
            // windTarget is the direction from the camera to the origin, turned by offsetAccum /
            // 50 about Y, and adding the position turns it back into a point to look at. For
            // example, z = 3.5 gives a tilt step of 1, which turns the camera position by -1/160
            // and, on a first call, the view by 1/50. A step that would push tilt further past 140
            // or -140 is ignored, while a step back toward zero is still applied. The camera must
            // already exist, so resize has to run first.
            windTarget.add(camera.position);
            camera.lookAt(windTarget);
            camera.update();
        }
    }

    /**
     * Spawn count per call is max((int) (dropSpeed * scale * density), 1). For example, a
     * dropSpeed of 20 with scale 1 and density 0.5 gives 10, and density 0 still gives 1. The
     * frame buffer size uses integer division, so a 1081 by 2340 screen with divisor 2 gives 540
     * by 1170. The delta argument plays no part; time comes from setFlow.
     */
    public void render(float delta, TextureBinder texBinder) {
        //如果没有frame，则创建
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer(GlTextureFormat.RGBA8888, getWidth() / bufferDivisor,
                    getHeight() / bufferDivisor, false);
        }

        //如果没有特效，则实例化一个
        if (spawner == null) {
            spawner = new RainDropSpawner(new Vector3(weatherPreset.dropSize, 1.1f, 0.0f), weatherPreset.dropHeight, 0.2f, weatherPreset.emitCount, -0.1f, weatherPreset
                    .spreadAngle, weatherPreset.emitRadius, weatherPreset.spawnRate, weatherPreset.dropSpeed, weatherPreset.splashSize, weatherPreset.splashSize);
        }

        //Start blend
        glEnable(GL_BLEND);
        // With ONE and ONE_MINUS_SRC_ALPHA, each drop's color is added unscaled over whatever is
        // behind it, reduced by the drop's alpha, so the shader's output is treated as already
        // multiplied by alpha.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

        //Begin frame buffer
        frameBuffer.begin();

        //Clear input image so that we don't have garbage data
        // Clears to transparent black so that only the drops reach the final blend.
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);

        //Start rain shader and begin
        rainShader.bind();

        //Set projection transform
        rainShader.setUniformMatrix("u_projViewTrans", camera.combined);
        rainShader.setUniformMatrix("u_viewTrans", camera.view);

        //Set shader uniforms
        rainShader.setUniformf("u_time", time);
        // 景深
        rainShader.setUniformf("u_farClip", camera.far);
        rainShader.setUniformf("u_focalWidth", 0.3f);
        // Focus follows the camera's z. Turning the position about Y in applyWind moves it from
        // (0, 0, 0.8) toward x, so the focal distance drops below 0.8 as wind accumulates.
        rainShader.setUniformf("u_focalDistance", camera.position.z);
        rainShader.setUniformf("u_finalAlpha", alpha);


        //Render particles
        //Bind textures
        for (int i = 0; i < textures.length; i++) {
            // Each sampler gets the texture unit number that texBinder.bind returns for that
            // texture.
            rainShader.setUniformi("u_tex[" + i + "]", texBinder.bind(textures[i]));
        }

        //Spawn new drops
        spawner.spawn(drops, time, Math.max((int) (weatherPreset.dropSpeed * scale
                * density), 1));

        //update and render drops
        drops.render(rainShader);

        //Finish rain shader
        rainShader.end();

        //Finish and apply render
        frameBuffer.end(0, viewportOffset, getWidth(), getHeight());

        //Start final image shader
        finalShader.bind();

        //Blend mode
        glEnable(GL_BLEND);
        // The second pass uses ordinary alpha blending so the rain buffer lies over what is
        // already on screen instead of adding to it.
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        //Bind final image texture
        finalShader.setUniformi("u_tex0", texBinder.bind(
                frameBuffer.getColorBufferTexture()));
        finalShader.setUniformf("u_needMirror", mirror);

        //Render
        postProcess.render(finalShader);

        //Finish
        finalShader.end();

        //Restore view port
        glViewport(0, 0, getWidth(), getHeight());
    }

    //Set the density
    public void setDensity(float density) {
        // Densities below 0.5 give divisor 1, a full-resolution buffer; 0.5 and above give divisor
        // 2, half width and height. For example, 0.3 gives 1 and 0.5 gives 2.
        this.density = density;
        if (density < 0.5) {
            bufferDivisor = 1;
        } else {
            bufferDivisor = 2;
        }
    }

    //Update time, alpha, scale and viewport offset
    public void setFlow(float time, float alpha, float scale, int viewportOffset) {
        // viewportOffset becomes the y offset of the viewport used when the frame buffer ends.
        this.time = time;
        // Stored exactly as given and used both as u_time and as the spawner's clock, so the
        // caller has to advance it between frames.
        this.alpha = alpha;
        this.scale = scale;
        this.viewportOffset = viewportOffset;
    }

}
