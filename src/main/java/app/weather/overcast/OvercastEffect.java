/*
 * Draws an animated overcast sky of drifting cloud sprites, streaks and light rays, with a
 * vertical colour gradient behind them. The constructor builds the camera, shaders, textures and
 * meshes once. Each updateEffect call then renders into a quarter-size off-screen buffer in a
 * fixed order: gradient plane, streaks, rays, then four cloud layers, each layer moving its
 * CPU-side vertex data before drawing. It then blends that buffer onto the screen with the
 * effect's alpha. The strongWind flag, set by the wind callbacks, and the wind level chosen from
 * AdditionInfo scale every motion step and the render-pass count.
 */
package app.weather.overcast;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.oplus.weathereffect.AdditionInfo;
import com.valberen.gdxlite.graphics.texture.PKMTexture;
import com.valberen.gdxlite.graphics.texture.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.graphics.math.Color2;
import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;
import background.TextureGenerator;
import binder.TextureBinder;
import camera.PerspectiveCamera;
import framebuffer.FrameBuffer;
import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;
import glformat.GlTextureFormat;
import graphics.PostProcessPass;
import util.Disposer;
import weather3.EffectLog;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

/**
 * Keeps every layer as a flat float array mirrored into a Mesh or a direct FloatBuffer, so motion
 * is computed on the CPU and re-uploaded each frame.
 */
public class OvercastEffect extends WeatherEffect {

    /**
     * Per-sprite speed multipliers in the range 1 to 3.5, indexed like the sprites in the matching
     * cloud data array; moveClouds multiplies each sprite's step by its entry.
     */
    float[] midSpeeds;
    float[] lowSpeeds;
    float[] nearSpeeds;
    float[] farSpeeds;
    /**
     * Index 0 and 1 feed the streaks, rays and near/far clouds; the low and mid cloud layers bind
     * index 0 and index 2 instead.
     */
    private static final String[] overcastTexturePaths = new String[]{
            "overcast/tu.pkm",
            "overcast/yun.pkm",
            "overcast/bottom_cloud.pkm"
    };
    /**
     * Two RGBA stops of eight floats in total, handed to TextureGenerator.renderGradient to build
     * the background plane texture.
     */
    private static final float[] lightColor = {
            29f / 255, 33f / 255, 44f / 255, 1.0f,
            7f / 255, 14f / 255, 29f / 255, 1.0f};

    private static final String TAG = "OvercastNightEffect";
    /**
     * These counts size both the speed arrays and the vertex arrays, so changing one after
     * construction would desynchronise the arrays from the draw calls that use them.
     */
    private static int lowCloudCount = 27;
    private static int midCloudCount = 22;
    private static int middleCount = 6;
    /**
     * Static, so every instance shares and advances the same clock; nothing in this class resets
     * it.
     */
    private  static  float time=0;
    private TextureBinder textureBinder;
    private ShaderProgram overcastShader;
    private ShaderProgram middleShader;
    private ShaderProgram planeShader;
    private ShaderProgram finalShader;
    private ShaderProgram gradientShader;

    /**
     * Each sprite takes 10 floats: x, y, premultiplied RGBA, then width, angle, shape index and a
     * size factor, matching the position/color/attrib layout given to each Mesh.
     */
    private float[] nearCloudData;
    private float[] midCloudData;
    private float[] lowCloudData;
    private float[] farCloudData;
    private float[] streakData;
    private PerspectiveCamera camera;
    private PKMTexture[] overcastTextures;
    private PKMTexture noiseTexture;
    private Texture planeTexture;
    private Mesh nearMesh;
    private Mesh farMesh;
    private Mesh midMesh;
    private Mesh lowMesh;
    private Mesh streakMesh;
    private WindLevel windLevel;
    private AdditionInfo additionInfo;
    /**
     * Parallel per-ray arrays of length middleCount: quad corners with UVs, premultiplied colour,
     * the direct buffers handed to GL, size, rotation angle, and each corner's starting y used
     * when a ray wraps.
     */
    private float[][] rayVertices;
    private float[][] rayColors;
    private FloatBuffer[] rayVertexBuffers;
    private FloatBuffer[] rayColorBuffers;
    private float[] rayWidths;
    private float[] rayHeights;
    private float[] rayAngles;
    private float[][] rayTexCoords;
    private PostProcessPass finalRenderer;
    private PostProcessPass planeRenderer;
    /**
     * Read every frame by the motion methods and by getRenderPasses, so toggling it changes speed
     * on the next frame without rebuilding any data.
     */
    private boolean strongWind;
    /**
     * Created lazily on the first updateEffect call and set to null again in dispose.
     */
    FrameBuffer frameBuffer;

    /**
     * Setup order matters: additionInfo must be set before initWindLevel reads it, and the camera
     * must be updated before initShaders copies its combined matrix into the shaders.
     */
    public OvercastEffect(WeatherEffectHost host, int width, int height, AdditionInfo additionInfo) {
        super(host, width, height);
        EffectLog.logDebugTag(TAG, "OvercastDayEffect created!");
        // A null AdditionInfo is replaced with a default instance, so later getWindLevel calls
        // never go through a null reference.
        this.additionInfo = additionInfo == null ? new AdditionInfo() : additionInfo;
        initWindLevel();

        textureBinder = new binder.TextureBinder(0, 6, 10);
        planeRenderer = new PostProcessPass(true, false);
        finalRenderer = new PostProcessPass(true, true);
        midSpeeds = new float[midCloudCount];
        lowSpeeds = new float[lowCloudCount];
        nearSpeeds = new float[26];
        farSpeeds = new float[20];
        strongWind = false;
        // The view is translated by half the surface size and uses a depth range of -1024 to 1024,
        // which is the frame the pixel-space sprite coordinates below are placed in.
        camera = new PerspectiveCamera(width, height);
        camera.near = -1024;
        camera.far = 1024f;
        camera.view.setTranslation(width / 2.0f, height / 2.0f, 0f);
        camera.update();
        initShaders(width, height);
        setHostContinuousRendering(true);
    }

    @Override
    protected boolean canRenderContinuously() {
        // Reports continuous rendering only while the effect is ending.
        return isEnding();
    }

    @Override
    public void updateEffect(float displacementScale) {
        // The binder brackets the frame, and every bind call in the draw methods between begin and
        // end hands out a texture unit.
        textureBinder.begin();
        // render cloud map


        if(frameBuffer == null){
            // Integer truncation after quartering, e.g. a 1080x2400 surface gives a 270x600
            // target, which the final pass then stretches back to full size.
            frameBuffer = new FrameBuffer(GlTextureFormat.RGBA8888, (int)(getWidth() /4.0f), (int)(getHeight() /4.0f), false);
        }

        // Paint order is plane, streaks, rays, clouds; each update runs before its draw so the
        // uploaded data is this frame's positions.
        frameBuffer.begin();
        drawPlane();
        updateStreaks(displacementScale);
        drawStreaks(displacementScale);
        updateRays(displacementScale);
        drawRays(displacementScale);
        updateClouds(displacementScale);
        drawClouds(displacementScale);

        // Ends off-screen rendering and passes the on-screen rectangle, offset vertically by
        // getTranslationY, for output to resume in.
        frameBuffer.end(0, getTranslationY(), getWidth(), getHeight());


        // Composites the off-screen colour texture onto the current target, scaled by the effect
        // alpha.
        finalShader.begin();
        finalShader.setUniformi("u_tex0",textureBinder.bind(frameBuffer.getColorTexture()));
        finalShader.setUniformf("u_alpha", getAlpha());
        finalRenderer.render(finalShader);
        finalShader.end();

        // Sets the viewport back to the full, translated surface after the passes above.
        GLES20.glViewport(0, getTranslationY(), getWidth(), getHeight());

        textureBinder.end();
    }
    private void initShaders(int width, int height) {
        // 初始化过度效果
        overcastShader = new ShaderProgram("overcast/overcast.vert", "overcast/overcast.frag");
        //初始化光线
        middleShader = new ShaderProgram("overcast/middle_overcast.vert", "overcast/middle_overcast.frag");
        //初始化背景
        planeShader = new ShaderProgram("overcast/plane.vert", "overcast/plane.frag");
        //初始化最终效果
        finalShader = new ShaderProgram("base.vert", "overcast/final.frag");
        //初始化云
        gradientShader = new ShaderProgram("overcast/overcast_gradient.vert", "overcast/overcast_gradient.frag");
        //变量统一
        overcastShader.begin();
        // The projection matrix is set once here, so any later camera change would not reach
        // overcastShader or gradientShader; middleShader instead gets it on every ray draw.
        overcastShader.setUniformMatrix("u_projViewTrans", camera.combined);
        overcastShader.setUniformf("u_pointSizeScale", particleScale);
        overcastShader.end();

        gradientShader.begin();
        gradientShader.setUniformMatrix("u_projViewTrans", camera.combined);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        // Fixed at 0 for this effect; nothing else here changes it.
        gradientShader.setUniformi("u_daytime", 0);
        gradientShader.end();
        // 初始化渐变
        TextureGenerator gen = new TextureGenerator();
        gen.setSize(width, height);
        // The generator is disposed right away; only the returned texture is kept and later
        // disposed in dispose.
        planeTexture = gen.renderGradient(lightColor);
        gen.dispose();

        // Mirrored repeat lets the shaders sample noise outside 0..1 without a seam, while the
        // cloud textures below clamp at their edges.
        noiseTexture = new PKMTexture("overcast/noise.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2);
        noiseTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        noiseTexture.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);

        overcastTextures = new PKMTexture[overcastTexturePaths.length];
        for (int i = 0; i < overcastTexturePaths.length; i++) {
            overcastTextures[i] = new PKMTexture(overcastTexturePaths[i], GLES30.GL_COMPRESSED_RGB8_ETC2);
            overcastTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            overcastTextures[i].setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }
        // Meshes must exist before the init methods run, since those upload into them.
        createMeshes();
    }

    private void createMeshes() {

        int vertexCount;

        vertexCount = 26;
        // 26 near-cloud sprites times 10 floats gives 260 floats; the mesh is first filled with
        // zeros and overwritten by initClouds.
        nearCloudData = new float[vertexCount * 10];
        nearMesh = new Mesh(true, nearCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"),
                new VertexAttribute(4, "color"),
                new VertexAttribute(4, "attrib")});
        nearMesh.setVertices(nearCloudData, 0, nearCloudData.length);
        vertexCount = midCloudCount;
        midCloudData = new float[vertexCount * 10];
        midMesh = new Mesh(true, midCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"),
                new VertexAttribute(4, "color"),
                new VertexAttribute(4, "attrib")});
        midMesh.setVertices(midCloudData, 0, midCloudData.length);
        vertexCount = lowCloudCount;
        lowCloudData = new float[vertexCount * 10];
        lowMesh = new Mesh(true, lowCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"),
                new VertexAttribute(4, "color"),
                new VertexAttribute(4, "attrib")});
        lowMesh.setVertices(lowCloudData, 0, lowCloudData.length);



        // Far layer holds 20 sprites; drawFarClouds and updateClouds use the same literal 20.
        vertexCount = 20;
        farCloudData = new float[vertexCount * 10];
        farMesh = new Mesh(true, farCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"),
                new VertexAttribute(4, "color"),
                new VertexAttribute(4, "attrib")});
        farMesh.setVertices(farCloudData, 0, farCloudData.length);
        // 初始化streak


        vertexCount = 24;
        streakData = new float[vertexCount * 10];
        streakMesh = new Mesh(true, streakData.length, new VertexAttribute[]{new VertexAttribute(2, "position"),
                new VertexAttribute(4, "color"),
                new VertexAttribute(4, "attrib")});
        streakMesh.setVertices(streakData, 0, streakData.length);

        // Each ray quad is 4 corners of x, y, u, v, so 16 floats.
        rayVertices = new float[middleCount][16];
        rayColors = new float[middleCount][4];

        rayVertexBuffers = new FloatBuffer[middleCount];
        rayColorBuffers = new FloatBuffer[middleCount];
        rayWidths = new float[middleCount];
        rayHeights = new float[middleCount];
        rayAngles = new float[middleCount];
        rayTexCoords = new float[middleCount][4];

        // Streaks, clouds and rays each read getWidth and getHeight, so all starting positions
        // depend on the size passed to the constructor.
        initStreaks();
        initClouds();
        initRays();
    }

    /**
     * Draws all 24 streak sprites as points with the shared clock; the displacementScale argument
     * is not used here.
     */
    private void drawStreaks(float displacementScale) {
        overcastShader.begin();
        overcastShader.setUniformf("time", time);
        overcastShader.setUniformf("maximum",  0.1f);
        // Example: the streak noise speed is timeScale * 0.036, slower than the clouds' 0.108
        // multiplier.
        overcastShader.setUniformf("timeFactor", windLevel.timeScale* 0.03f * 1.2f);
        overcastShader.setUniformf("u_pointSizeScale", particleScale);
        for (int i = 0; i < 2; i++) {
            overcastShader.setUniformi("overcastMap[" + i + "]", textureBinder.bind(overcastTextures[i]));
        }
        overcastShader.setUniformi("noiseMap", textureBinder.bind(noiseTexture));
        streakMesh.bind(overcastShader);
        // Point primitives: each 10-float vertex is one sprite whose size and shape come from its
        // attrib values and u_pointSizeScale.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 24);
        streakMesh.unbind(overcastShader);
        overcastShader.end();
    }

    /**
     * Fills the off-screen buffer with the gradient texture before anything else is drawn on top.
     */
    private void drawPlane() {
        planeShader.begin();
        planeShader.setUniformi("planeMap", textureBinder.bind(planeTexture));
        planeRenderer.render(planeShader);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        planeShader.end();
    }


    /**
     * Low layer: the noise speed is timeScale * 0.108, and it samples texture 0 plus texture 2
     * with noise channel 1.
     */
    private void drawLowClouds() {
        gradientShader.begin();
        gradientShader.setUniformf("time", time);
        gradientShader.setUniformf("maximum",   0.1f);
        gradientShader.setUniformf("timeFactor", windLevel.timeScale * 0.03f * 1.2f * 3f);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        gradientShader.setUniformi("overcastMap[0]",  textureBinder.bind(overcastTextures[0]));
        gradientShader.setUniformi("overcastMap[1]",  textureBinder.bind(overcastTextures[2]));
        gradientShader.setUniformi("noiseIndex", 1);
        gradientShader.setUniformi("noiseMap",  textureBinder.bind(noiseTexture));
        lowMesh.bind(gradientShader);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0,lowCloudCount);
        lowMesh.unbind(gradientShader);
        gradientShader.end();
    }
    /**
     * Mid layer moves its noise fastest, at timeScale * 0.05 * 1.2 * 2.5 = 0.15 * timeScale, with
     * a higher maximum of 0.12 and noise channel 2.
     */
    private void drawMidClouds() {
        gradientShader.begin();
        gradientShader.setUniformf("time", time);
        gradientShader.setUniformf("maximum",   0.12f);
        gradientShader.setUniformf("timeFactor", windLevel.timeScale * 0.05f * 1.2f * 2.5f);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        gradientShader.setUniformi("overcastMap[0]",  textureBinder.bind(overcastTextures[0]));
        gradientShader.setUniformi("overcastMap[1]",  textureBinder.bind(overcastTextures[2]));
        gradientShader.setUniformi("noiseIndex", 2);
        gradientShader.setUniformi("noiseMap",  textureBinder.bind(noiseTexture));
        midMesh.bind(gradientShader);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, midCloudCount);
        midMesh.unbind(gradientShader);
        gradientShader.end();
    }
    /**
     * Near layer uses textures 0 and 1 with noise channel 0 and the same noise speed as the low
     * layer.
     */
    private void drawNearClouds() {
        gradientShader.begin();
        gradientShader.setUniformf("time", time);
        gradientShader.setUniformf("maximum",   0.1f);
        gradientShader.setUniformf("timeFactor", windLevel.timeScale * 0.03f * 1.2f * 3);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        for (int i = 0; i < 2; i++) {
            gradientShader.setUniformi("overcastMap[" + i + "]",  textureBinder.bind(overcastTextures[i]));
        }
        gradientShader.setUniformi("noiseIndex", 0);
        gradientShader.setUniformi("noiseMap",  textureBinder.bind(noiseTexture));
        nearMesh.bind(gradientShader);

        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 26);

        nearMesh.unbind(gradientShader);

        gradientShader.end();
    }
    /**
     * Far layer shares every uniform with the near layer and differs only in its mesh and sprite
     * count.
     */
    private void drawFarClouds() {
        gradientShader.begin();
        gradientShader.setUniformf("time", time);
        gradientShader.setUniformf("maximum",   0.1f);
        gradientShader.setUniformf("timeFactor", windLevel.timeScale * 0.03f * 1.2f * 3);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        for (int i = 0; i < 2; i++) {
            gradientShader.setUniformi("overcastMap[" + i + "]",  textureBinder.bind(overcastTextures[i]));
        }
        gradientShader.setUniformi("noiseIndex", 0);
        gradientShader.setUniformi("noiseMap",  textureBinder.bind(noiseTexture));
        farMesh.bind(gradientShader);

        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 20);

        farMesh.unbind(gradientShader);
        gradientShader.end();
    }
    /**
     * Draws low, mid, near, then far, and this sequence is their paint order within the off-screen
     * buffer.
     */
    private void drawClouds(float displacementScale) {

        // At a 60 Hz step (displacementScale 0.0167) this adds 0.008; together with drawRays the
        // clock gains 0.01 per frame.
        time += 0.008f * displacementScale / 0.0167f;    //时间速度
        drawLowClouds();
        drawMidClouds();
        drawNearClouds();
        drawFarClouds();
    }

    private void drawRays(float displacementScale) {
        // The rays advance the shared clock before they draw, so streaks drawn earlier in the
        // frame see the older value.
        time += 0.002f * displacementScale / 0.0167f;
        for (int i = 0; i < middleCount; i++) {
            middleShader.begin();

            middleShader.setUniformMatrix("u_projViewTrans", camera.combined);
            // Cycles 0,1,2,3,0,1 across the six rays.
            middleShader.setUniformi("texIndex", i % 4);
            for (int j = 0; j < 2; j++) {
                middleShader.setUniformi("overcastMap[" + j + "]", textureBinder.bind(overcastTextures[j]));
            }
            middleShader.setUniformi("noiseMap", textureBinder.bind(noiseTexture));
            middleShader.setUniformf("time", time);
            middleShader.setUniformf("maximum", 0.18f);
            middleShader.setUniformf("timeFactor", windLevel.timeScale*0.04f * 1.2f);
            middleShader.setUniform4fv("color", rayColors[i], 0, 4);
            GLES20.glEnableVertexAttribArray(0);
            // Attribute 0 reads four tightly packed floats per corner (x, y, u, v) straight from
            // the ray's direct buffer, so that buffer's position must be 0.
            GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 0, rayVertexBuffers[i]);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

            middleShader.end();
        }

    }


    /**
     * Direct buffer of 4 bytes per float in native byte order, as GL client-side pointers need,
     * rewound so reads start at the first value.
     */
    private FloatBuffer toFloatBuffer(float[] data) {
        ByteBuffer nbb = ByteBuffer.allocateDirect(data.length * 4);
        nbb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = nbb.asFloatBuffer();
        fb.put(data);
        fb.position(0);
        return fb;
    }

    // 初始化流
    private void initStreaks() {
        // Integer arithmetic throughout: for a 1080x2400 surface columns fall at x = 0, 210 up to
        // 1470 and rows at y = 1650, 1950 and 2250.
        int width = getWidth(), height = getHeight();

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                float x = (width + 600) / 8 * j;
                float y = height / 2 + height / 2 / 4 * (i + 1) + 150;
                streakData[(i * 8 + j) * 10 + 0] = x;
                streakData[(i * 8 + j) * 10 + 1] = y;
                float shade = nextRandom() * 20f;
                // Colours are premultiplied: with shade 0 red is 55/255 * 70/255 * 0.8, about
                // 0.047, while alpha stays 70/255.
                streakData[(i * 8 + j) * 10 + 2] = (55 + shade) / 255 * (70f / 255) * 0.8f;
                streakData[(i * 8 + j) * 10 + 3] = (65 + shade) / 255 * (70f / 255) * 0.8f;
                streakData[(i * 8 + j) * 10 + 4] = (75 + shade) / 255 * (70f / 255) * 0.8f;
                streakData[(i * 8 + j) * 10 + 5] = 70f / 255;
                //宽度
                streakData[(i * 8 + j) * 10 + 6] = (1.6f + nextRandom() * 0.5f) * 400f;
                //角度
                streakData[(i * 8 + j) * 10 + 7] = (float) (nextRandom() * Math.PI * 0.25f);
                //形状
                streakData[(i * 8 + j) * 10 + 8] = (int) (Math.random() * 1000) % 4;
                // Size factor left at 1 for every streak; shape index above is 0 to 3 and width
                // 640 to 840.
                streakData[(i * 8 + j) * 10 + 9] = 1f;
            }
        }
        // Replaces the zeroed contents written by createMeshes.
        streakMesh.updateVertices(0, streakData, 0, streakData.length);
    }

    /**
     * Places all four cloud layers spread over width + 600 pixels so sprites start off the right
     * edge too, then uploads each layer once.
     */
    private void initClouds() {
        int width = getWidth(), height = getHeight();

        for (int i = 0; i < 26; i++) {
            int start = i * 10;
            // With width 1080, 1680 / 26 truncates to 64, so near clouds start at x = 0, 64 up to
            // 1600.
            float x = (width + 600) / 26 * i;
            // Near clouds sit in a band 50 to 150 pixels below the top value getHeight().
            float y = height - 100 * nextRandom() - 50;

            nearCloudData[start] = x;
            nearCloudData[start + 1] = y;
            // Speeds range 1 to 3.5 and are consumed by moveClouds.
            float speed = 1.0f + nextRandom() * 2.5f;
            nearSpeeds[i] = speed;
            float shade = nextRandom() * 20f;
            nearCloudData[start + 2] = (130 + shade) / 255 * (60f / 255) * 0.8f;
            nearCloudData[start + 3] = (140 + shade) / 255 * (60f / 255) * 0.8f;
            nearCloudData[start + 4] = (150 + shade) / 255 * (60f / 255) * 0.8f;
            nearCloudData[start + 5] = 60f / 255;

            //宽度
            nearCloudData[start + 6] = (1.5f + nextRandom() * 0.5f) * 350f;
            //角度
            nearCloudData[start + 7] = (float) (Math.PI * nextRandom() * 0.25f);
            //形状
            nearCloudData[start + 8] = (int) (Math.random() * 1000) % 6;
            // Near clouds use shape indices 0 to 5 and widths 525 to 700.
            nearCloudData[start + 9] = 1f;
        }
        for (int i = 0; i < midCloudCount; i++) {
            int start = i * 10;
            float x = (width + 600) / midCloudCount * i ;
            // nextX spans -1 to 1, so mid clouds sit within 90 pixels of height/2 + 190.
            float y = nextX() * 90 + height / 2 + 190f;
            midCloudData[start] = x;
            midCloudData[start + 1] = y;
            float speed = 1.0f + nextRandom() * 2.5f;
            midSpeeds[i] = speed;
            // Shade here can be negative, down to -50, darkening the base grey, unlike the 0..20
            // shade of the other layers.
            float shade = nextX() * 50f;
            midCloudData[start + 2] = (120f + shade) / 255 * 0.21960786f * 0.8f;
            midCloudData[start + 3] = (130f + shade) / 255 * 0.21960786f * 0.8f;
            midCloudData[start + 4] = (140f + shade) / 255 * 0.21960786f * 0.8f;
            // Roughly 56/255 opacity; the RGB values above are premultiplied by it and by 0.8.
            midCloudData[start + 5] = 0.21960786f;
            //宽度
            midCloudData[start + 6] = (1.2f + nextRandom() * 0.8f) * 360f;
            //角度
            midCloudData[start + 7] = (float) (Math.PI * nextRandom() * 0.25f);
            //形状
            midCloudData[start + 8] = (int) (Math.random() * 1000) % 6;
            // Sprites 0, 6, 12 and 18 get a size factor between 1 and 1.2; the rest stay at 1.
            if (i % 6 == 0) {
                midCloudData[start + 9] = 1 + nextRandom() * 0.2f;
            } else {
                midCloudData[start + 9] = 1f;
            }
        }

        for (int i = 0; i < lowCloudCount; i++) {
            int start = i * 10;
            float x = (width + 600) / lowCloudCount * i ;
            // Low clouds form a narrow band, within 30 pixels of height/2 + 230.
            float y = nextX() * 30f + height / 2 + 230 ;
            lowCloudData[start] = x;
            lowCloudData[start + 1] = y;
            float speed = 1.0f + nextRandom() * 2.5f;

            lowSpeeds[i] = speed;
            float shade = nextRandom() * 20f;
            // Dimmer than the other layers: opacity 40/255 and a 0.6 factor instead of 0.8.
            lowCloudData[start + 2] = (130f + shade) / 255 * (40f / 255) * 0.6f;
            lowCloudData[start + 3] = (140f + shade) / 255 * (40f / 255) * 0.6f;
            lowCloudData[start + 4] = (150f + shade) / 255 * (40f / 255) * 0.6f;
            lowCloudData[start + 5] = 40f /255;//透明度
            //宽度
            lowCloudData[start + 6] = (1.2f + nextRandom() * 0.8f) * 360f;
            //角度
            lowCloudData[start + 7] = (float) (Math.PI * nextRandom() * 0.25f);
            //形状
            lowCloudData[start + 8] = (int) (Math.random() * 1000) % 4;
            if (i % 6 == 0) {
                lowCloudData[start + 9] = 1 + nextRandom() * 0.2f;
            } else {
                lowCloudData[start + 9] = 1f;
            }
        }
        for (int i = 0; i < 20; i++) {
            int start = i * 10;
            // Spacing divides by midCloudCount, so with width 1080 each step is 1680 / 22 = 76 and
            // the 20th cloud starts at 1444.
            float x = (width + 600) / midCloudCount * i ;
            // Far clouds sit within 100 pixels of height/2 + height/4 + 180, each term truncated
            // as an int.
            float y = nextX() * 100 + height / 2 +height / 4+ 180f;
            farCloudData[start] = x;
            farCloudData[start + 1] = y;
            float speed = 1.0f + nextRandom() * 2.5f;
            farSpeeds[i] = speed;
            float shade = nextX() * 50f;
            farCloudData[start + 2] = ( 120f + shade) / 255 * 0.21960786f * 0.8f;
            farCloudData[start + 3] = (130f + shade) / 255 * 0.21960786f * 0.8f;
            farCloudData[start + 4] = (140f + shade) / 255 * 0.21960786f * 0.8f;
            farCloudData[start + 5] = 0.21960786f;
            //宽度
            farCloudData[start + 6] = (1.2f + nextRandom() * 0.8f) * 360f;
            //角度
            farCloudData[start + 7] = (float) (Math.PI * nextRandom() * 0.25f);
            //形状
            farCloudData[start + 8] = (int) (Math.random() * 1000) % 6;
            if (i % 6 == 0) {
                farCloudData[start + 9] = 1 + nextRandom() * 0.2f;
            } else {
                farCloudData[start + 9] = 1f;
            }
        }
        // Uploads all four arrays; from here on updateClouds keeps each mesh in step with its
        // array every frame.
        nearMesh.updateVertices(0, nearCloudData, 0, nearCloudData.length);
        midMesh.updateVertices(0, midCloudData, 0, midCloudData.length);
        lowMesh.updateVertices(0, lowCloudData, 0, lowCloudData.length);
        farMesh.updateVertices(0, farCloudData, 0, farCloudData.length);
    }

    /**
     * Places six tilted quads side by side with a shared random shift, then builds their vertices,
     * colours and GL buffers.
     */
    private void initRays() {
        int width = getWidth(), height = getHeight();
        float angle;
        // One shift, 0 to a quarter of the width, applied to every ray.
        float offsetX = nextRandom() * width / 4;
        for (int i = 0; i < middleCount; i++) {
            // Ray spacing grows with particleScale, e.g. width 1080 at scale 1 gives (1880 / 6) *
            // i.
            float x = (width + 800 * particleScale) / middleCount * i + offsetX;
            // The vertical offset shrinks as particleScale falls, from 180 at scale 1 to 54 at
            // scale 0.
            float y = nextX() * 100 + height / 2 + height  / 4- (0.3f + 0.7f * particleScale) * 180f;

            float length = 3 + nextRandom() * 0.4f;
            // Final length factor is 2.4 to 2.72.
            length*=0.8f;
            Color2 color = new Color2(0, 0, 0, 0);
            color.r = 100;
            color.green = 110;
            color.blue = 120;
            // Colour channels are on a 0..255 scale here; fillRayColor normalises them.
            color.alpha = 65 + nextRandom() * 30f;
            Vector2 center = new Vector2(x, y);
            // The value feeds MathUtils.cos and sin unchanged in buildRayQuad and updateRays.
            angle = nextRandom() * 15.0f;
            rayAngles[i] = angle;
            // Base quad size follows screen width at a 5:3 ratio, e.g. width 1080 gives 500 by 300
            // before the length factor.
            float stdW = width * 500.0f / 1080.0f;
            float stdH = 3 * stdW / 5;
            buildRayQuad(rayVertices, rayTexCoords, i, center, stdW, stdH, length, angle);
            fillRayColor(rayColors, i, color);

            // Stored so that updateRays can rebuild the quad's horizontal extent when a ray wraps.
            rayWidths[i] = stdW * length;
            rayHeights[i] = stdH * length;
            // Buffers are made once; updateRays rewrites their contents rather than allocating new
            // ones.
            rayVertexBuffers[i] = toFloatBuffer(rayVertices[i]);
            rayColorBuffers[i] = toFloatBuffer(rayColors[i]);
        }
    }

    /**
     * Uniform value in [0, 1).
     */
    private float nextRandom() {
        return (float) Math.random();
    }

    /**
     * Uniform value in [-1, 1).
     */
    private float nextX() {
        return (float) Math.random() * 2 - 1;
    }

    /**
     * Adds one random 0..20 lift to all three channels and premultiplies by alpha, e.g. r 100,
     * lift 10, alpha 80: 110/255 * 80/255 is about 0.135, and alpha is stored as about 0.314.
     */
    private void fillRayColor(float[][] rayColor, int index, Color2 color) {
        float multiplier = nextRandom() * 20.0f;
        float r = (color.r + multiplier) / 255;
        float green = (color.green + multiplier) / 255;
        float b = (color.blue + multiplier) / 255;
        float a = color.alpha / 255;
        rayColor[index][0] = r * a;
        rayColor[index][1] = green * a;
        rayColor[index][2] = b * a;
        rayColor[index][3] = a;
    }

    /**
     * Builds an axis-aligned quad of stdW*length by stdH*length around center and rotates it about
     * center, writing x, y, u, v per corner into the index's 16-float row.
     */
    private void buildRayQuad(float[][] rayVertices, float[][] texCoords, int index, Vector2 center, float stdW, float stdH, float length, float angle) {
        float halfW = stdW * length * 0.5f, halfH = stdH * length * 0.5f;
        // Corner order is (left, +halfH), (left, -halfH), (right, -halfH), (right, +halfH), which
        // forms a valid triangle fan.
        float x1 = center.x - halfW, y1 = center.y + halfH;
        float x2 = center.x - halfW, y2 = center.y - halfH;
        float x3 = center.x + halfW, y3 = center.y - halfH;
        float x4 = center.x + halfW, y4 = center.y + halfH;
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        // Rotation about center: x' = dx*cos + dy*sin and y' = dy*cos - dx*sin.
        float zx1 = (x1 - center.x) * cos + (y1 - center.y) * sin + center.x;
        float zy1 = (y1 - center.y) * cos - (x1 - center.x) * sin + center.y;
        float zx2 = (x2 - center.x) * cos + (y2 - center.y) * sin + center.x;
        float zy2 = (y2 - center.y) * cos - (x2 - center.x) * sin + center.y;
        float zx3 = (x3 - center.x) * cos + (y3 - center.y) * sin + center.x;
        float zy3 = (y3 - center.y) * cos - (x3 - center.x) * sin + center.y;
        float zx4 = (x4 - center.x) * cos + (y4 - center.y) * sin + center.x;
        float zy4 = (y4 - center.y) * cos - (x4 - center.x) * sin + center.y;
        // UVs run (0,0), (0,1), (1,1), (1,0) in corner order and are never changed later, so
        // motion only touches x and y.
        rayVertices[index][0] = zx1;
        rayVertices[index][1] = zy1;
        rayVertices[index][2] = 0;
        rayVertices[index][3] = 0;
        // Saves each rotated corner's starting y, which updateRays restores when the ray wraps to
        // the right edge.
        texCoords[index][0] = zy1;
        rayVertices[index][4] = zx2;
        rayVertices[index][5] = zy2;
        rayVertices[index][6] = 0;
        rayVertices[index][7] = 1;
        texCoords[index][1] = zy2;
        rayVertices[index][8] = zx3;
        rayVertices[index][9] = zy3;
        rayVertices[index][10] = 1;
        rayVertices[index][11] = 1;
        texCoords[index][2] = zy3;
        rayVertices[index][12] = zx4;
        rayVertices[index][13] = zy4;
        rayVertices[index][14] = 1;
        rayVertices[index][15] = 0;
        texCoords[index][3] = zy4;
    }

    /**
     * Scrolls every streak left and wraps it to the right side once its x passes -300; only x
     * changes.
     */
    private void updateStreaks(float displacementScale) {

        for (int i = 0; i < 24; i++) {
            int start = i * 10;
            if (streakData[start] < -300) {
                streakData[start] = getWidth() + 300;
            } else {
                if (strongWind) {
                    // At a 60 Hz step the move is streakSpeed * 0.5 per frame with strong wind
                    // versus streakSpeed * 0.2 when calm.
                    streakData[start] -= windLevel.streakSpeed * 10.0f * 0.05f * displacementScale / 0.0167f;
                } else {
                    streakData[start] -= windLevel.streakSpeed * 0.05f * displacementScale / 0.0167f  * 4;
                }
            }
        }
        // The whole array is re-uploaded every frame.
        streakMesh.updateVertices(0, streakData, 0, streakData.length);
    }
    /**
     * Rewinds before and after the copy, so GL reads all 16 floats from the start.
     */
    private void writeBuffer(FloatBuffer buffer, float[] floats) {
        buffer.position(0);
        buffer.put(floats, 0, floats.length);
        buffer.position(0);
    }
    /**
     * Moves each layer's sprites and re-uploads its full array, in the same layer order as
     * initClouds.
     */
    private void updateClouds(float displacementScale) {
        moveClouds(nearCloudData, nearSpeeds,26, displacementScale);
        nearMesh.updateVertices(0, nearCloudData, 0, nearCloudData.length);
        moveClouds(midCloudData, midSpeeds,midCloudCount, displacementScale);
        midMesh.updateVertices(0, midCloudData, 0, midCloudData.length);
        moveClouds(lowCloudData, lowSpeeds,lowCloudCount, displacementScale);
        lowMesh.updateVertices(0, lowCloudData, 0, lowCloudData.length);
        moveClouds(farCloudData, farSpeeds,20, displacementScale);
        farMesh.updateVertices(0, farCloudData, 0, farCloudData.length);
    }
    /**
     * Shifts each ray quad by one offset on all four corners, so its shape stays fixed, and
     * rebuilds it at the right edge once its fourth corner's x drops below -1.
     */
    private void updateRays(float displacementScale) {
        for (int i = 0; i < middleCount; i++) {
            float cos = MathUtils.cos(rayAngles[i]);
            float sin = MathUtils.sin(rayAngles[i]);
            float x1 = rayVertices[i][12];
            // Wrap: corners 0 and 1 jump to x = width + 10, corners 2 and 3 are placed rayWidth *
            // cos further along, and all y values return to their saved starting heights.
            if (x1 < -1) {
                rayVertices[i][0] = getWidth() + 10;
                rayVertices[i][1] = rayTexCoords[i][0];
                rayVertices[i][4] = getWidth() + 10;
                rayVertices[i][5] = rayTexCoords[i][1];
                rayVertices[i][8] = rayVertices[i][0] + rayWidths[i] * cos;
                rayVertices[i][9] = rayTexCoords[i][2];
                rayVertices[i][12] = rayVertices[i][4] + rayWidths[i] * cos;
                rayVertices[i][13] = rayTexCoords[i][3];
            } else {
                // Strong wind: the per-ray factor is (6 - i) * 0.4 + 1, so ray 0 moves 3.4 times
                // and ray 5 1.4 times the base, all scaled by 5.
                if (strongWind) {
                    rayVertices[i][0] -= windLevel.cloudSpeed * 5 * 0.15f * displacementScale / 0.0167f * cos * ((middleCount - i) * 0.4f + 1);
                    rayVertices[i][1] += windLevel.cloudSpeed * 5 * 0.03f * displacementScale / 0.0167f * sin * ((middleCount - i) * 0.4f + 1);
                    rayVertices[i][4] -= windLevel.cloudSpeed * 5 * 0.15f * displacementScale / 0.0167f * cos * ((middleCount - i) * 0.4f + 1);
                    rayVertices[i][5] += windLevel.cloudSpeed * 5 * 0.03f * displacementScale / 0.0167f * sin * ((middleCount - i) * 0.4f + 1);
                    rayVertices[i][8] -= windLevel.cloudSpeed * 5 * 0.15f * displacementScale / 0.0167f * cos * ((middleCount - i) * 0.4f + 1);
                    rayVertices[i][9] += windLevel.cloudSpeed * 5 * 0.03f * displacementScale / 0.0167f * sin * ((middleCount - i) * 0.4f + 1);
                    rayVertices[i][12] -= windLevel.cloudSpeed * 5 * 0.15f * displacementScale / 0.0167f * cos * ((middleCount - i) * 0.4f + 1);
                    rayVertices[i][13] += windLevel.cloudSpeed * 5 * 0.03f * displacementScale / 0.0167f * sin * ((middleCount - i) * 0.4f + 1);
                } else {
                    // Calm wind: the factor is (6 - i), e.g. ray 0 at a 60 Hz step moves x by 0.9
                    // * cloudSpeed * cos and y by 0.18 * cloudSpeed * sin; the signs of cos and
                    // sin set the direction.
                    rayVertices[i][0] -= 0.15f * windLevel.cloudSpeed * displacementScale / 0.0167f * (middleCount - i) * cos;
                    rayVertices[i][1] += windLevel.cloudSpeed * 0.03f * displacementScale / 0.0167f * (middleCount - i) * sin;
                    rayVertices[i][4] -= 0.15f * windLevel.cloudSpeed * displacementScale / 0.0167f * (middleCount - i) * cos;
                    rayVertices[i][5] += windLevel.cloudSpeed * 0.03f * displacementScale / 0.0167f * (middleCount - i) * sin;
                    rayVertices[i][8] -= 0.15f * windLevel.cloudSpeed * displacementScale / 0.0167f * (middleCount - i) * cos;
                    rayVertices[i][9] += windLevel.cloudSpeed * 0.03f * displacementScale / 0.0167f * (middleCount - i) * sin;
                    rayVertices[i][12] -= 0.15f * windLevel.cloudSpeed * displacementScale / 0.0167f * (middleCount - i) * cos;
                    rayVertices[i][13] += windLevel.cloudSpeed * 0.03f * displacementScale / 0.0167f * (middleCount - i) * sin;
                }
            }
            // Copies the updated corners into the direct buffer that drawRays hands to
            // glVertexAttribPointer.
            writeBuffer(rayVertexBuffers[i], rayVertices[i]);
        }
    }
    /**
     * Same scroll-and-wrap rule as the streaks, with each sprite's step multiplied by its entry in
     * cloudSpeeds.
     */
    private void moveClouds(float[] cloudData , float[]cloudSpeeds, int count, float displacementScale) {
        for (int i = 0; i < count; i++) {
            int start = i * 10;
            if (cloudData[start] < -300) {
                cloudData[start] = getWidth() + 300;
            } else {
                if (strongWind) {
                    cloudData[start] -= windLevel.cloudSpeed * 5 * 0.05f * displacementScale / 0.0167f * cloudSpeeds[i];
                } else {
                    // At a 60 Hz step with speed 2, a calm step is 0.4 * cloudSpeed; a strong-wind
                    // step is 0.5 * cloudSpeed.
                    cloudData[start] -= windLevel.cloudSpeed * 0.05f * displacementScale / 0.0167f  * 4 *cloudSpeeds[i];
                }
            }
        }
    }
    /**
     * Small scale always gives 30; light wind gives 60 only with strong wind; middle and every
     * other level, heavy included, give 60.
     */
    @Override
    public int getRenderPasses() {
        if (smallScale) {
            return 30;
        }
        switch (additionInfo.getWindLevel()) {
            case LIGHT:
                if (strongWind) {
                    return 60;
                } else {
                    return 30;
                }
            case MIDDLE:
            default:
                return 60;
        }
    }

    /**
     * Stops continuous rendering, then releases each texture, shader, mesh, framebuffer and pass
     * this effect created.
     */
    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag(TAG, "OvercastNightEffect disposed!");
        setHostContinuousRendering(false);
        for (PKMTexture texture : overcastTextures) {
            Disposer.dispose(texture);
        }
        Disposer.dispose(noiseTexture);
        Disposer.dispose(planeTexture);
        Disposer.dispose(overcastShader);
        Disposer.dispose(middleShader);
        Disposer.dispose(planeShader);
        Disposer.dispose(finalShader);
        Disposer.dispose(gradientShader);
        Disposer.dispose(nearMesh);
        Disposer.dispose(farMesh);
        Disposer.dispose(midMesh);
        Disposer.dispose(lowMesh);
        Disposer.dispose(streakMesh);
        Disposer.dispose(frameBuffer);
        // Nulled so the lazy check in updateEffect sees no buffer.
        frameBuffer = null;
        Disposer.dispose(finalRenderer);
        Disposer.dispose(planeRenderer);
    }

    /**
     * Maps the AdditionInfo wind level to the motion parameters; it reads additionInfo, so it
     * needs that field set first.
     */
    public void initWindLevel() {
        switch (additionInfo.getWindLevel()) {
            case MIDDLE:
                windLevel = WindLevel.MIDDLE_WIND;
                break;
            case LIGHT:
                windLevel = WindLevel.LIGHT_WIND;
                break;
            case HEAVY:
                windLevel = WindLevel.HEAVY_WIND;
                break;
            // Any unlisted level falls back to light wind.
            default:
                windLevel = WindLevel.LIGHT_WIND;
                break;
        }
    }

    @Override
    public void onStrongWind() {
        // Takes effect on the next frame's motion step and on getRenderPasses.
        strongWind = true;
    }

    @Override
    public void onCalmWind() {
        // Returns motion to the calm multipliers from the next frame on.
        strongWind = false;
    }

}
