/*
 * Renders an animated overcast daytime sky into a quarter-size offscreen framebuffer, then draws
 * that buffer to the screen with the effect's alpha. The constructor picks a wind profile from the
 * AdditionInfo, sets the static layer counts and the camera, then calls initShaders. initShaders
 * loads shaders and textures and calls initMeshes, which fills every cloud array with random
 * positions, colours and attributes. Each updateEffect call draws a pre-rendered gradient plane,
 * moves and draws the far point clouds, then moves and draws the back, near and mid point layers
 * and the rotated gradient quads. The windy flag and the wind profile scale every horizontal step,
 * and clouds that pass the left edge wrap to the right.
 */
package app.weather.overcast;

import android.opengl.GLES20;

import com.oplus.weathereffect.AdditionInfo;
import com.valberen.gdxlite.graphics.texture.PKMTexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import background.TextureGenerator;
import binder.TextureBinder;
import camera.PerspectiveCamera;
import framebuffer.FrameBuffer;
import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;
import glformat.GlTextureFormat;
import graphics.PostProcessPass;
import app.graphics.math.Color2;
import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;
import util.Disposer;
import weather3.EffectLog;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

/**
 * Extends WeatherEffect and uses its width, height, alpha, translation, particleScale and
 * smallScale values.
 */
public class OvercastDayEffect extends WeatherEffect {
    private PostProcessPass screenRenderer;
    private PostProcessPass finalRenderer;
    /**
     * Quarter-resolution render target, created on the first updateEffect call and released and
     * nulled in dispose.
     */
    FrameBuffer offscreenBuffer;

    /**
     * The array length sets how many cloud textures are loaded and how many overcastMap[i] sampler
     * uniforms every cloud shader receives.
     */
    private static final String[] CLOUD_TEXTURE_PATHS = {"overcast/tu.pkm", "overcast/yun.pkm"};
    private PKMTexture noiseTexture;
    private PKMTexture[] cloudTextures;
    /**
     * Each cloud array packs 10 floats per point sprite: x, y, premultiplied RGBA, then four
     * attrib values, matching the mesh layout built in initMeshes.
     */
    private float[] backCloudData;
    private float[] topCloudData;
    private float[] nearCloudData;
    private float[] midCloudData;
    private float[] farCloudData;
    private Mesh farCloudMesh;
    private Mesh backCloudMesh;
    private Mesh topCloudMesh;
    private Mesh nearCloudMesh;
    private Mesh midCloudMesh;
    private FloatBuffer[] gradientVertexBuffers;
    private FloatBuffer[] gradientColorBuffers;
    private ShaderProgram overcastShader;
    private ShaderProgram planeShader;
    private ShaderProgram finalShader;
    private ShaderProgram gradientShader;
    private ShaderProgram middleGradientShader;
    /**
     * Static, so all instances share one clock that keeps advancing; drawClouds and drawGradients
     * each add to it once per frame, and nothing resets it.
     */
    private static float time = 0.0f;
    /**
     * 16 floats per quad: four vertices of x, y, u, v, copied into gradientVertexBuffers.
     */
    private float[][] gradientVertices;
    /**
     * Rotated y of each of the four corners as first built, restored when a quad respawns at the
     * right edge.
     */
    private float[][] gradientCorners;
    private float[] gradientRotations;
    private float[] gradientWidths;
    private float[] gradientHeights;
    private float[][] gradientColorData;
    private PerspectiveCamera camera;
    private AdditionInfo additionInfo;
    private TextureBinder textureBinder;
    /**
     * Per-cloud multipliers in [1, 3.5) applied to that cloud's horizontal step.
     */
    float[] nearCloudSpeeds;
    float[] midCloudSpeeds;
    float[] backCloudSpeeds;
    float[] topCloudSpeeds;
    private WindLevel windLevel;
    private boolean windy;
    /**
     * These starting values are replaced in the constructor (8 gradients, 25 mid and 25 near
     * clouds) before any array is sized from them; because the fields are static, the change
     * reaches every instance.
     */
    private static int midCloudCount = 27;
    private static int nearCloudCount = 22;
    private static int gradientCount = 6;

    /**
     * Two opaque RGBA colours handed to TextureGenerator.renderGradient to build the background
     * plane texture.
     */
    private static final float[] GRADIENT_COLORS = new float[]{
            124.0f / 255.0f, 135.0f / 255.0f, 152.0f / 255.0f, 1.0f,
            73.0f / 255.0f, 82.0f / 255.0f, 98.0f / 255.0f, 1.0f
    };
    private com.valberen.gdxlite.graphics.texture.Texture planeTexture;

    public OvercastDayEffect(WeatherEffectHost host, int width, int height, AdditionInfo additionInfo) {
        super(host, width, height);
        EffectLog.logDebugTag("OvercastDaytimeEffect", "OvercastDayEffect created!");
        // A null AdditionInfo is replaced by a default one, so initWindLevel and getRenderPasses
        // can always query its wind level.
        this.additionInfo = additionInfo == null ? new AdditionInfo() : additionInfo;
        // Must run before any drawing, since every timeFactor and speed reads windLevel.
        initWindLevel();
        // The counts are set before the speed arrays below are allocated and before initMeshes
        // sizes the vertex and gradient arrays from them.
        gradientCount = 8;
        midCloudCount = 25;
        nearCloudCount = 25;
        textureBinder = new binder.TextureBinder(0, 6, 10);
        screenRenderer = new PostProcessPass(true, false);
        finalRenderer = new PostProcessPass(true, true);
        nearCloudSpeeds = new float[nearCloudCount];
        midCloudSpeeds = new float[midCloudCount];
        backCloudSpeeds = new float[26];
        topCloudSpeeds = new float[20];
        windy = false;
        // Camera centred on the screen at z 0 with a near/far range of ±1024; update must run
        // before initShaders copies camera.combined into u_projViewTrans.
        camera = new PerspectiveCamera((float) width, (float) height);
        camera.near = -1024.0f;
        camera.far = 1024.0f;
        camera.position.set(((float) width) / 2.0f, ((float) height) / 2.0f, 0.0f);
        camera.update();
        initShaders(width, height);
        // Asks the host to keep redrawing; dispose turns this off again.
        setHostContinuousRendering(true);
    }

    private void initMeshes() {
        // Each cloud is one point sprite: position (2), color (4), attrib (4).
        backCloudData = new float[260];
        // Each mesh gets its data array's length and three attributes totalling 2 + 4 + 4 = 10
        // floats; the arrays are still all zero here and are filled by the init calls at the end
        // of this method.
        backCloudMesh = new Mesh(true, backCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"), new VertexAttribute(4, "color"), new VertexAttribute(4, "attrib")});
        backCloudMesh.setVertices(backCloudData, 0, backCloudData.length);
        // Near and mid arrays are sized from the counts set in the constructor: 25 × 10 = 250
        // floats each.
        nearCloudData = new float[nearCloudCount * 10];
        nearCloudMesh = new Mesh(true, nearCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"), new VertexAttribute(4, "color"), new VertexAttribute(4, "attrib")});
        nearCloudMesh.setVertices(nearCloudData, 0, nearCloudData.length);
        midCloudData = new float[midCloudCount * 10];
        midCloudMesh = new Mesh(true, midCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"), new VertexAttribute(4, "color"), new VertexAttribute(4, "attrib")});
        midCloudMesh.setVertices(midCloudData, 0, midCloudData.length);
        topCloudData = new float[200];
        topCloudMesh = new Mesh(true, topCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"), new VertexAttribute(4, "color"), new VertexAttribute(4, "attrib")});
        topCloudMesh.setVertices(topCloudData, 0, topCloudData.length);
        farCloudData = new float[240];
        farCloudMesh = new Mesh(true, farCloudData.length, new VertexAttribute[]{new VertexAttribute(2, "position"), new VertexAttribute(4, "color"), new VertexAttribute(4, "attrib")});
        farCloudMesh.setVertices(farCloudData, 0, farCloudData.length);
        // Parallel per-quad arrays, all indexed 0 to gradientCount − 1.
        gradientVertices = new float[gradientCount][16];
        gradientColorData = new float[gradientCount][4];
        gradientVertexBuffers = new FloatBuffer[gradientCount];
        gradientColorBuffers = new FloatBuffer[gradientCount];
        gradientWidths = new float[gradientCount];
        gradientHeights = new float[gradientCount];
        gradientRotations = new float[gradientCount];
        gradientCorners = new float[gradientCount][4];
        // The meshes above must exist first, since each init call uploads its filled array through
        // updateVertices.
        initFarClouds();
        initCloudLayers();
        initGradients();
    }

    private void initShaders(int w, int h) {
        // The projection is set once here for the overcast and gradient shaders, while
        // middleGradientShader receives camera.combined again every frame.
        overcastShader = new ShaderProgram("overcast/overcast.vert", "overcast/overcast.frag");
        overcastShader.begin();
        overcastShader.setUniformMatrix("u_projViewTrans", camera.combined);
        overcastShader.setUniformf("u_pointSizeScale", particleScale);
        overcastShader.end();
        middleGradientShader = new ShaderProgram("overcast/middle_overcast_gradient.vert", "overcast/middle_overcast_gradient.frag");
        planeShader = new ShaderProgram("overcast/plane.vert", "overcast/plane.frag");
        finalShader = new ShaderProgram("base.vert", "overcast/final.frag");
        gradientShader = new ShaderProgram("overcast/overcast_gradient.vert", "overcast/overcast_gradient.frag");
        gradientShader.begin();
        gradientShader.setUniformMatrix("u_projViewTrans", camera.combined);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        gradientShader.setUniformi("u_daytime", 1);
        gradientShader.end();
        // The plane texture is rendered once at the full w × h from GRADIENT_COLORS, and the
        // generator is disposed right after.
        TextureGenerator generator = new TextureGenerator();
        generator.setSize(w, h);
        planeTexture = generator.renderGradient(GRADIENT_COLORS);
        generator.dispose();
        // Noise uses mirrored repeat, so lookups outside [0, 1] keep tiling; the cloud textures
        // below clamp to their edges instead.
        noiseTexture = new PKMTexture("overcast/noise.pkm", 37492);
        noiseTexture.setFilter(com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear, com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear);
        noiseTexture.setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.MirroredRepeat, com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.MirroredRepeat);
        cloudTextures = new PKMTexture[CLOUD_TEXTURE_PATHS.length];
        for (int i = 0; i < CLOUD_TEXTURE_PATHS.length; i++) {
            cloudTextures[i] = new PKMTexture(CLOUD_TEXTURE_PATHS[i], 37492);
            cloudTextures[i].setFilter(com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear, com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear);
            cloudTextures[i].setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge, com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge);
        }
        initMeshes();
    }

    /**
     * Draws the 24 far point sprites with the overcast shader; it reads the shared time without
     * advancing it, so it sees the value left by the previous frame.
     */
    private void drawFarClouds(float deltaTime) {
        overcastShader.begin();
        overcastShader.setUniformf("time", time);
        overcastShader.setUniformf("maximum", 0.1f);
        // timeFactor = timeScale × 0.036; the mid and back layers use three times this (0.108 ×
        // timeScale) and the near layer uses 0.15 × timeScale.
        overcastShader.setUniformf("timeFactor", windLevel.timeScale * 0.03f * 1.2f);
        overcastShader.setUniformf("u_pointSizeScale", particleScale);
        for (int i = 0; i < CLOUD_TEXTURE_PATHS.length; i++) {
            // bind returns the texture unit textureBinder chose, and that unit number is what the
            // sampler uniform receives.
            overcastShader.setUniformi("overcastMap[" + i + "]", textureBinder.bind(cloudTextures[i]));
        }
        overcastShader.setUniformi("noiseMap", textureBinder.bind(noiseTexture));
        farCloudMesh.bind(overcastShader);
        // The 24 points are the 3 rows by 8 columns filled in initFarClouds.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 24);
        farCloudMesh.unbind(overcastShader);
        overcastShader.end();
    }

    /**
     * Draws the pre-rendered gradient texture first, so it is the backdrop behind every cloud
     * layer.
     */
    private void drawPlane() {
        planeShader.begin();
        planeShader.setUniformi("planeMap", textureBinder.bind(planeTexture));
        screenRenderer.render(planeShader);
        // A fan over the four vertices of the screen quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        planeShader.end();
    }

    /**
     * Mid layer: noiseIndex 1 and maximum 0.1, drawing midCloudCount (25) points from the mid
     * mesh.
     */
    private void drawMidClouds() {
        gradientShader.begin();
        gradientShader.setUniformf("time", time);
        gradientShader.setUniformf("maximum", 0.1f);
        gradientShader.setUniformf("timeFactor", windLevel.timeScale * 0.03f * 1.2f * 3.0f);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        for (int i = 0; i < CLOUD_TEXTURE_PATHS.length; i++) {
            gradientShader.setUniformi("overcastMap[" + i + "]", textureBinder.bind(cloudTextures[i]));
        }
        gradientShader.setUniformi("noiseIndex", 1);
        gradientShader.setUniformi("noiseMap", textureBinder.bind(noiseTexture));
        midCloudMesh.bind(gradientShader);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, midCloudCount);
        midCloudMesh.unbind(gradientShader);
        gradientShader.end();
    }

    /**
     * Near layer: same setup as the mid layer except maximum 0.12, timeFactor 0.15 × timeScale and
     * noiseIndex 2.
     */
    private void drawNearClouds() {
        gradientShader.begin();
        gradientShader.setUniformf("time", time);
        gradientShader.setUniformf("maximum", 0.12f);
        gradientShader.setUniformf("timeFactor", windLevel.timeScale * 0.05f * 1.2f * 2.5f);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        for (int i = 0; i < CLOUD_TEXTURE_PATHS.length; i++) {
            gradientShader.setUniformi("overcastMap[" + i + "]", textureBinder.bind(cloudTextures[i]));
        }
        gradientShader.setUniformi("noiseIndex", 2);
        gradientShader.setUniformi("noiseMap", textureBinder.bind(noiseTexture));
        nearCloudMesh.bind(gradientShader);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, nearCloudCount);
        nearCloudMesh.unbind(gradientShader);
        gradientShader.end();
    }

    /**
     * Advances the shared clock by 0.002 per 0.0167 s of deltaTime (0.002 for a 60 fps frame),
     * then draws each gradient quad as its own four-vertex fan.
     */
    private void drawGradients(float deltaTime) {
        time += (deltaTime * 0.002f) / 0.0167f;
        for (int i = 0; i < gradientCount; i++) {
            middleGradientShader.begin();
            middleGradientShader.setUniformMatrix("u_projViewTrans", camera.combined);
            // With 8 quads the index cycles 0, 1, 2, 3, 0, 1, 2, 3.
            middleGradientShader.setUniformi("texIndex", i % 4);
            for (int j = 0; j < CLOUD_TEXTURE_PATHS.length; j++) {
                middleGradientShader.setUniformi("overcastMap[" + j + "]", textureBinder.bind(cloudTextures[j]));
            }
            middleGradientShader.setUniformi("noiseMap", textureBinder.bind(noiseTexture));
            middleGradientShader.setUniformf("time", time);
            middleGradientShader.setUniformf("maximum", 0.18f);
            middleGradientShader.setUniformf("timeFactor", windLevel.timeScale * 0.04f * 1.2f);
            // Premultiplied RGBA from fillGradientColor; resolutionY receives the quad's scaled
            // height.
            middleGradientShader.setUniform4fv("color", gradientColorData[i], 0, 4);
            middleGradientShader.setUniformf("resolutionY", gradientHeights[i]);
            // Attribute location 0 is fed directly from the quad's client-side buffer rather than
            // through a Mesh.
            GLES20.glEnableVertexAttribArray(0);
            // Each vertex holds 4 floats (x, y, u, v) with stride 0, so the buffer must sit at
            // position 0; writeBuffer rewinds it after every update.
            GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 0, gradientVertexBuffers[i]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            middleGradientShader.end();
        }
    }

    /**
     * Adds 0.008 per 0.0167 s of deltaTime, then draws the mid, near and back layers in that
     * order, so later layers paint over earlier ones; together with drawGradients the clock moves
     * 0.010 per 60 fps frame.
     */
    private void drawClouds(float deltaTime) {
        time += (deltaTime * 0.008f) / 0.0167f;
        drawMidClouds();
        drawNearClouds();
        drawBackClouds();
    }

    /**
     * Back layer: 26 points with noiseIndex 0 and the same maximum and timeFactor as the mid
     * layer.
     */
    private void drawBackClouds() {
        gradientShader.begin();
        gradientShader.setUniformf("time", time);
        gradientShader.setUniformf("maximum", 0.1f);
        gradientShader.setUniformf("timeFactor", windLevel.timeScale * 0.03f * 1.2f * 3.0f);
        gradientShader.setUniformf("u_pointSizeScale", particleScale);
        for (int i = 0; i < CLOUD_TEXTURE_PATHS.length; i++) {
            gradientShader.setUniformi("overcastMap[" + i + "]", textureBinder.bind(cloudTextures[i]));
        }
        gradientShader.setUniformi("noiseIndex", 0);
        gradientShader.setUniformi("noiseMap", textureBinder.bind(noiseTexture));
        backCloudMesh.bind(gradientShader);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 26);
        backCloudMesh.unbind(gradientShader);
        gradientShader.end();
    }

    /**
     * Copies data into a direct, native-order buffer of 4 bytes per float and rewinds it, so GL
     * reads from the first float.
     */
    private FloatBuffer toFloatBuffer(float[] data) {
        ByteBuffer byteBuff = ByteBuffer.allocateDirect(data.length * 4);
        byteBuff.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuff = byteBuff.asFloatBuffer();
        floatBuff.put(data);
        ((Buffer) floatBuff).position(0);
        return floatBuff;
    }

    /**
     * Lays out 3 rows × 8 columns of far clouds using integer division. Width 1080 gives (1080 +
     * 600) / 8 = 210, so the columns sit at 0, 210, …, 1470. With height 2400, y is 1200 + 300 ×
     * (row + 1) + 150, giving 1650, 1950 and 2250.
     */
    private void initFarClouds() {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 8; column++) {
                float posX = (getWidth() + 600) / 8 * column;
                float posY = getHeight() / 2 + getHeight() / 2 / 4 * (row + 1) + 150;
                // Each point takes 10 floats, so point (row, column) starts at (row × 8 + column)
                // × 10.
                int index = (row * 8 + column) * 10;
                farCloudData[index] = posX;
                farCloudData[index + 1] = posY;
                // One random offset in [0, 20) is added to all three channels, which keeps the
                // grey tint; each channel is then multiplied by the alpha stored at index + 5,
                // giving a premultiplied colour.
                float colorOffset = randomUnit() * 20.0f;
                farCloudData[index + 2] = ((35.0f + colorOffset) / 255.0f) * 0.23529412f;
                farCloudData[index + 3] = ((45.0f + colorOffset) / 255.0f) * 0.23529412f;
                farCloudData[index + 4] = ((colorOffset + 55.0f) / 255.0f) * 0.23529412f;
                farCloudData[index + 5] = 0.23529412f;
                // Index 6 gets 400 × [1.6, 2.1), so 640 to 840; index 7 gets a value in [0, π/4);
                // index 8 gets an integer 0–3 from a random number mod 4; index 9 is fixed at 1.
                float scale = (randomUnit() * 0.5f) + 1.6f;
                farCloudData[index + 6] = scale * 400.0f;
                farCloudData[index + 7] = (float) (randomUnit() * Math.PI * 0.25);
                farCloudData[index + 8] = ((int) (Math.random() * 1000.0d)) % 4;
                farCloudData[index + 9] = 1.0f;
            }
        }
        farCloudMesh.updateVertices(0, farCloudData, 0, farCloudData.length);
    }

    /**
     * Fills the back (26), near, mid and top (20) layers; each speed multiplier lands in [1, 3.5),
     * and colours are premultiplied as in initFarClouds.
     */
    private void initCloudLayers() {
        for (int i = 0; i < 26; i++) {
            int index = i * 10;
            // Back clouds sit near the top: y = height − [0, 100) − 50, so between height − 150
            // and height − 50.
            backCloudData[index] = (getWidth() + 600) / 26 * i;
            backCloudData[index + 1] = (((float) getHeight()) - (randomUnit() * 100.0f)) - 50.0f;
            backCloudSpeeds[i] = (randomUnit() * 2.5f) + 1.0f;
            float colorOffset = randomUnit() * 20.0f;
            backCloudData[index + 2] = ((100.0f + colorOffset) / 255.0f) * 0.23529412f;
            backCloudData[index + 3] = ((110.0f + colorOffset) / 255.0f) * 0.23529412f;
            backCloudData[index + 4] = ((colorOffset + 120.0f) / 255.0f) * 0.23529412f;
            backCloudData[index + 5] = 0.23529412f;
            // Back sizes span 350 × [1.5, 2) = 525 to 700, and index 8 uses mod 6 here, giving
            // 0–5.
            backCloudData[index + 6] = ((randomUnit() * 0.5f) + 1.5f) * 350.0f;
            backCloudData[index + 7] = (float) (randomUnit() * Math.PI * 0.25);
            backCloudData[index + 8] = ((int) (Math.random() * 1000.0d)) % 6;
            backCloudData[index + 9] = 1.0f;
        }
        for (int i = 0; i < nearCloudCount; i++) {
            int index = i * 10;
            // Near clouds are centred on height / 2 + 190 with ±60 jitter; at width 1080 they step
            // 1680 / 25 = 67 px apart under integer division.
            nearCloudData[index] = (getWidth() + 600) / nearCloudCount * i;
            nearCloudData[index + 1] = (randomSigned() * 60.0f) + ((float) (getHeight() / 2)) + 190;
            nearCloudSpeeds[i] = (randomUnit() * 2.5f) + 1.0f;
            float colorOffset = randomUnit() * 20.0f;
            nearCloudData[index + 2] = ((colorOffset + 150.0f) / 255.0f) * 0.39215687f;
            nearCloudData[index + 3] = ((colorOffset + 160.0f) / 255.0f) * 0.39215687f;
            nearCloudData[index + 4] = ((colorOffset + 170.0f) / 255.0f) * 0.39215687f;
            nearCloudData[index + 5] = 0.39215687f;
            nearCloudData[index + 6] = ((randomUnit() * 0.8f) + 1.2f) * 400.0f;
            nearCloudData[index + 7] = (float) (randomUnit() * Math.PI * 0.25);
            nearCloudData[index + 8] = ((int) (Math.random() * 1000.0d)) % 6;
            nearCloudData[index + 9] = 1.0f;
        }
        for (int i = 0; i < midCloudCount; i++) {
            int index = i * 10;
            midCloudData[index] = (getWidth() + 600) / midCloudCount * i;
            // Mid clouds sit higher, at height / 2 + 280 ± 30, with alpha 0.43137255 and an index
            // 8 of 0–3.
            midCloudData[index + 1] = (randomSigned() * 30.0f) + ((float) (getHeight() / 2)) + 280;
            midCloudSpeeds[i] = (randomUnit() * 2.5f) + 1.0f;
            float colorOffset = randomUnit() * 20.0f;
            midCloudData[index + 2] = ((colorOffset + 130.0f) / 255.0f) * 0.43137255f;
            midCloudData[index + 3] = ((colorOffset + 140.0f) / 255.0f) * 0.43137255f;
            midCloudData[index + 4] = ((colorOffset + 150.0f) / 255.0f) * 0.43137255f;
            midCloudData[index + 5] = 0.43137255f;
            midCloudData[index + 6] = ((randomUnit() * 0.8f) + 1.2f) * 400.0f;
            midCloudData[index + 7] = (float) (randomUnit() * Math.PI * 0.25);
            midCloudData[index + 8] = ((int) (Math.random() * 1000.0d)) % 4;
            midCloudData[index + 9] = 1.0f;
        }
        for (int i = 0; i < 20; i++) {
            int index = i * 10;
            // Top clouds step by (width + 600) / nearCloudCount and are centred on height / 2 +
            // height / 4 + 180 ± 100.
            topCloudData[index] = (getWidth() + 600) / nearCloudCount * i;
            topCloudData[index + 1] = (randomSigned() * 100.0f) + ((float) (getHeight() / 2)) + ((float) (getHeight() / 4)) + 180;
            topCloudSpeeds[i] = (randomUnit() * 2.5f) + 1.0f;
            float colorOffset = randomUnit() * 20.0f;
            topCloudData[index + 2] = ((colorOffset + 120.0f) / 255.0f) * 0.39215687f;
            topCloudData[index + 3] = ((colorOffset + 130.0f) / 255.0f) * 0.39215687f;
            topCloudData[index + 4] = ((colorOffset + 140.0f) / 255.0f) * 0.39215687f;
            topCloudData[index + 5] = 0.39215687f;
            topCloudData[index + 6] = ((randomUnit() * 0.8f) + 1.2f) * 360.0f;
            topCloudData[index + 7] = (float) (randomUnit() * Math.PI * 0.25);
            topCloudData[index + 8] = ((int) (Math.random() * 1000.0d)) % 6;
            // Clouds 0, 6, 12 and 18 get a last attribute in [1, 1.2); the others keep 1.
            if (i % 6 == 0) {
                topCloudData[index + 9] = (randomUnit() * 0.2f) + 1.0f;
            } else {
                topCloudData[index + 9] = 1.0f;
            }
        }
        backCloudMesh.updateVertices(0, backCloudData, 0, backCloudData.length);
        nearCloudMesh.updateVertices(0, nearCloudData, 0, nearCloudCount * 10);
        midCloudMesh.updateVertices(0, midCloudData, 0, midCloudCount * 10);
        topCloudMesh.updateVertices(0, topCloudData, 0, topCloudData.length);
    }

    private void initGradients() {
        // One random shift in [0, width / 4) moves the whole row of quads together and keeps their
        // spacing.
        float randomOffset = (randomUnit() * ((float) getWidth())) / 4.0f;
        for (int idx = 0; idx < gradientCount; idx++) {
            // This is float division: width 1080 with 8 quads gives 1880 / 8 = 235 px between
            // centres.
            float x = (getWidth() + 800.0f) / gradientCount * idx + randomOffset;
            // y = height / 2 + height / 4 ± 100, lowered by (0.7 × particleScale + 0.3) × 130;
            // with height 2400 and particleScale 1 that is 1670 ± 100.
            float y = randomSigned() * 100.0f + getHeight() / 2 + getHeight() / 4 - ((particleScale * 0.7f) + 0.3f) * 130.0f;
            // Scale lands in 0.8 × [3.5, 3.9) = [2.8, 3.12).
            float scale = ((randomUnit() * 0.4f) + 3.5f) * 0.8f;
            Color2 color = new Color2(0.0f, 0.0f, 0.0f, 0.0f);
            color.r = 100.0f;
            color.green = 110.0f;
            color.blue = 120.0f;
            // Alpha is on a 0–255 scale, in [100, 155), and fillGradientColor turns it into a
            // premultiplied 0–1 colour.
            color.alpha = (randomUnit() * 55.0f) + 100.0f;
            Vector2 center = new Vector2(x, y);
            float angle = randomUnit() * 15.0f;
            gradientRotations[idx] = angle;
            // Base quad size follows screen width: 500 px wide at width 1080, with a height of 3/5
            // of that, 300.
            float cloudWidth = ((float) getWidth()) * 500.0f / 1080.0f;
            float cloudHeight = (3.0f * cloudWidth) / 5.0f;
            buildGradientQuad(gradientVertices, gradientCorners, idx, center, cloudWidth, cloudHeight, scale, angle);
            fillGradientColor(gradientColorData, idx, color);
            gradientWidths[idx] = cloudWidth * scale;
            gradientHeights[idx] = scale * cloudHeight;
            // Each quad gets its own direct buffers; updateGradients rewrites the vertex buffer in
            // place every frame.
            gradientVertexBuffers[idx] = toFloatBuffer(gradientVertices[idx]);
            gradientColorBuffers[idx] = toFloatBuffer(gradientColorData[idx]);
        }
    }

    /**
     * Uniform float in [0, 1).
     */
    private float randomUnit() {
        return (float) Math.random();
    }

    /**
     * Uniform float in [−1, 1).
     */
    private float randomSigned() {
        return (float) Math.random() * 2.0f - 1.0f;
    }

    /**
     * Adds one random [0, 20) offset to the base r, g and b, scales them to 0–1 and multiplies by
     * alpha. For example, base red 100, offset 10 and alpha 127.5 give 110 / 255 ≈ 0.431 and alpha
     * 0.5, so the stored red is ≈ 0.216.
     */
    private void fillGradientColor(float[][] colorData, int index, Color2 baseColor) {
        float noise = randomUnit() * 20.0f;
        float red = (baseColor.r + noise) / 255.0f;
        float green = (baseColor.green + noise) / 255.0f;
        float blue = (baseColor.blue + noise) / 255.0f;
        float alpha = baseColor.alpha / 255.0f;
        float[] target = colorData[index];
        target[0] = red * alpha;
        target[1] = green * alpha;
        target[2] = blue * alpha;
        target[3] = alpha;
    }

    // Rotates the quad's corners around its center; the corner y values are kept for respawning.
    private void buildGradientQuad(float[][] vertices, float[][] corners, int index, Vector2 center, float baseWidth, float baseHeight, float scale, float angle) {
        // Corners are ordered left-top, left-bottom, right-bottom, right-top with u,v of (0,0),
        // (0,1), (1,1), (1,0), the order the four-vertex fan in drawGradients walks.
        float halfWidth = (baseWidth * scale) * 0.5f;
        float halfHeight = (baseHeight * scale) * 0.5f;
        float cx = center.x;
        float cy = center.y;
        float leftX = cx - halfWidth;
        float topY = cy + halfHeight;
        float bottomY = cy - halfHeight;
        float rightX = cx + halfWidth;
        float cosA = MathUtils.cos(angle);
        float sinA = MathUtils.sin(angle);
        // Each corner offset (dx, dy) from the centre becomes (dx·cos + dy·sin, dy·cos − dx·sin);
        // at angle 0 the corners stay axis-aligned.
        float y0 = (((topY - center.y) * cosA) - ((leftX - center.x) * sinA)) + center.y;
        float x1 = (((leftX - center.x) * cosA) + ((bottomY - center.y) * sinA)) + center.x;
        float y1 = (((bottomY - center.y) * cosA) - ((leftX - center.x) * sinA)) + center.y;
        float x2 = (((rightX - center.x) * cosA) + ((bottomY - center.y) * sinA)) + center.x;
        float y2 = (((bottomY - center.y) * cosA) - ((rightX - center.x) * sinA)) + center.y;
        float x3 = (((rightX - center.x) * cosA) + ((topY - center.y) * sinA)) + center.x;
        float y3 = (((topY - center.y) * cosA) - ((rightX - center.x) * sinA)) + center.y;
        float x0 = (((leftX - center.x) * cosA) + ((topY - center.y) * sinA)) + center.x;
        float[] row = vertices[index];
        row[0] = x0;
        row[1] = y0;
        row[2] = 0.0f;
        row[3] = 0.0f;
        // Only the rotated y values are kept in corners; updateGradients rebuilds x when a quad
        // respawns.
        corners[index][0] = y0;
        row[4] = x1;
        row[5] = y1;
        row[6] = 0.0f;
        row[7] = 1.0f;
        corners[index][1] = y1;
        row[8] = x2;
        row[9] = y2;
        row[10] = 1.0f;
        row[11] = 1.0f;
        corners[index][2] = y2;
        row[12] = x3;
        row[13] = y3;
        row[14] = 1.0f;
        row[15] = 0.0f;
        corners[index][3] = y3;
    }

    /**
     * Moves the 24 far points. The calm step is farCloudSpeed × 0.05 × 4 per 0.0167 s, so 0.2 ×
     * farCloudSpeed per 60 fps frame; the windy step is farCloudSpeed × 0.5, which is 2.5 times
     * larger.
     */
    private void updateFarClouds(float deltaTime) {
        for (int idx = 0; idx < 24; idx++) {
            int index = idx * 10;
            // A point past x = −300 is placed at width + 300 and does not move on that frame; its
            // y is unchanged.
            if (farCloudData[index] < -300.0f) {
                farCloudData[index] = ((float) getWidth()) + 300.0f;
            } else if (windy) {
                farCloudData[index] = farCloudData[index] - ((((windLevel.farCloudSpeed * 10.0f) * 0.05f) * deltaTime) / 0.0167f);
            } else {
                farCloudData[index] = farCloudData[index] - ((((windLevel.farCloudSpeed * 0.05f) * deltaTime) / 0.0167f) * 4.0f);
            }
        }
        // The whole array is re-uploaded every frame.
        farCloudMesh.updateVertices(0, farCloudData, 0, farCloudData.length);
    }

    /**
     * Rewinds before writing so data overwrites from the first float, and rewinds again afterwards
     * so glVertexAttribPointer reads from the start.
     */
    private void writeBuffer(FloatBuffer buffer, float[] data) {
        ((Buffer) buffer).position(0);
        buffer.put(data, 0, data.length);
        ((Buffer) buffer).position(0);
    }

    /**
     * Moves the back, near and mid layers in turn and re-uploads each array right after its move.
     */
    private void updateCloudPositions(float deltaTime) {
        advanceCloudLayer(backCloudData, backCloudSpeeds, 26, deltaTime);
        backCloudMesh.updateVertices(0, backCloudData, 0, backCloudData.length);
        advanceCloudLayer(nearCloudData, nearCloudSpeeds, nearCloudCount, deltaTime);
        nearCloudMesh.updateVertices(0, nearCloudData, 0, nearCloudCount * 10);
        advanceCloudLayer(midCloudData, midCloudSpeeds, midCloudCount, deltaTime);
        midCloudMesh.updateVertices(0, midCloudData, 0, midCloudCount * 10);
    }

    // Quads that leave the left edge re-enter from the right at their original heights.
    private void updateGradients(float deltaTime) {
        // x steps use 0.15 and y steps 0.03 of the same base speed, so quads drift mostly
        // sideways.
        float windXScale = 0.15f;
        float windYScale = 0.03f;
        for (int idx = 0; idx < gradientCount; idx++) {
            float cosA = MathUtils.cos(gradientRotations[idx]);
            float sinA = MathUtils.sin(gradientRotations[idx]);
            float[] row = gradientVertices[idx];
            // Respawn is triggered once the right-top corner's x drops below −1.
            if (row[12] < -1.0f) {
                // The left corners jump to width + 10, and the right ones sit one scaled width ×
                // cos further out; y returns to the values from buildGradientQuad, which drops any
                // vertical drift.
                row[0] = getWidth() + 10.0f;
                row[1] = gradientCorners[idx][0];
                row[4] = getWidth() + 10.0f;
                row[5] = gradientCorners[idx][1];
                row[8] = row[0] + gradientWidths[idx] * cosA;
                row[9] = gradientCorners[idx][2];
                row[12] = row[4] + gradientWidths[idx] * cosA;
                row[13] = gradientCorners[idx][3];
            } else if (windy) {
                // Windy: lower indices move faster, and with 8 quads the factor runs from 4.2 at
                // index 0 down to 1.4 at index 7.
                float depthFactor = ((float) (gradientCount - idx)) * 0.4f + 1.0f;
                // Per 60 fps frame, dx = cloudSpeed × 0.75 × cos × depthFactor and dy = cloudSpeed
                // × 0.15 × sin × depthFactor; x decreases while y increases along the quad's tilt.
                float dx = (windLevel.cloudSpeed * 5.0f * windXScale * deltaTime / 0.0167f * cosA) * depthFactor;
                float dy = (windLevel.cloudSpeed * 5.0f * windYScale * deltaTime / 0.0167f * sinA) * depthFactor;
                row[0] = row[0] - dx;
                row[1] = row[1] + dy;
                row[4] = row[4] - dx;
                row[5] = row[5] + dy;
                row[8] = row[8] - dx;
                row[9] = row[9] + dy;
                row[12] = row[12] - dx;
                row[13] = row[13] + dy;
            } else {
                // Calm: the factor runs from 8 down to 1, and dx = 0.15 × cloudSpeed × cos ×
                // factor per 60 fps frame, for example 1.2 × cloudSpeed for index 0 at angle 0.
                float depthFactor = ((float) (gradientCount - idx));
                float dx = windXScale * windLevel.cloudSpeed * deltaTime / 0.0167f * depthFactor * cosA;
                float dy = windLevel.cloudSpeed * windYScale * deltaTime / 0.0167f * depthFactor * sinA;
                row[0] = row[0] - dx;
                row[1] = row[1] + dy;
                row[4] = row[4] - dx;
                row[5] = row[5] + dy;
                row[8] = row[8] - dx;
                row[9] = row[9] + dy;
                row[12] = row[12] - dx;
                row[13] = row[13] + dy;
            }
            // Copies the updated vertices into the quad's buffer that drawGradients reads.
            writeBuffer(gradientVertexBuffers[idx], gradientVertices[idx]);
        }
    }

    /**
     * Per point, the calm step is cloudSpeed × 0.2 × speed per 60 fps frame and the windy step is
     * cloudSpeed × 0.25 × speed, so a multiplier of 2 gives 0.4 or 0.5 × cloudSpeed. Points past
     * −300 wrap to width + 300 without moving that frame.
     */
    private void advanceCloudLayer(float[] data, float[] speeds, int count, float deltaTime) {
        for (int layerIndex = 0; layerIndex < count; layerIndex++) {
            int base = layerIndex * 10;
            if (data[base] < -300.0f) {
                data[base] = ((float) getWidth()) + 300.0f;
            } else if (windy) {
                data[base] = data[base] - ((((windLevel.cloudSpeed * 5.0f) * 0.05f) * deltaTime) / 0.0167f) * speeds[layerIndex];
            } else {
                data[base] = data[base] - (((((windLevel.cloudSpeed * 0.05f) * deltaTime) / 0.0167f) * 4.0f) * speeds[layerIndex]);
            }
        }
    }

    /**
     * Returns true only while isEnding() reports true.
     */
    @Override
    protected boolean canRenderContinuously() {
        return isEnding();
    }

    /**
     * Each frame opens texture binding, draws into the quarter-size buffer, then draws that buffer
     * to the screen through finalShader, and finally closes the binding.
     */
    @Override
    public void updateEffect(float deltaTime) {
        textureBinder.begin();
        if (offscreenBuffer == null) {
            // Created on the first frame at a quarter of each dimension, so 1080 × 2400 becomes
            // 270 × 600; the final pass samples it as u_tex0.
            offscreenBuffer = new FrameBuffer(GlTextureFormat.RGBA8888, (int) (getWidth() / 4.0f), (int) (getHeight() / 4.0f), false);
        }
        offscreenBuffer.begin();
        // The call order is the layer order: plane, far clouds, mid/near/back clouds, then
        // gradient quads; each update runs before the draw that uses its data.
        drawPlane();
        updateFarClouds(deltaTime);
        drawFarClouds(deltaTime);
        updateCloudPositions(deltaTime);
        updateGradients(deltaTime);
        drawClouds(deltaTime);
        drawGradients(deltaTime);
        // Ends rendering into the buffer, passing the on-screen area offset by the translation Y.
        offscreenBuffer.end(0, getTranslationY(), getWidth(), getHeight());
        finalShader.begin();
        finalShader.setUniformi("u_tex0", textureBinder.bind(offscreenBuffer.getColorBufferTexture()));
        // u_alpha fades the whole composited sky by the effect's alpha.
        finalShader.setUniformf("u_alpha", getAlpha());
        finalRenderer.render(finalShader);
        finalShader.end();
        // Sets the viewport back to the full, translated screen area after the final pass.
        GLES20.glViewport(0, getTranslationY(), getWidth(), getHeight());
        textureBinder.end();
    }

    /**
     * Returns 30 in small-scale mode; otherwise it returns 30 for light wind when the windy flag
     * is off, and 60 in every other case. It reads the wind level from additionInfo, the same
     * source initWindLevel uses.
     */
    @Override
    public int getRenderPasses() {
        if (smallScale) {
            return 30;
        }
        switch (additionInfo.getWindLevel()) {
            case LIGHT:
                if (windy) {
                    return 60;
                }
                return 30;
            default:
                return 60;
        }
    }

    /**
     * Turns continuous rendering off and releases the textures, shaders, meshes, framebuffer and
     * passes; offscreenBuffer is nulled, which matches the null check in updateEffect.
     */
    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag("OvercastDaytimeEffect", "OvercastDayEffect disposed!");
        setHostContinuousRendering(false);
        for (PKMTexture texture : cloudTextures) {
            Disposer.dispose(texture);
        }
        Disposer.dispose(noiseTexture);
        Disposer.dispose(planeTexture);
        Disposer.dispose(overcastShader);
        Disposer.dispose(planeShader);
        Disposer.dispose(finalShader);
        Disposer.dispose(gradientShader);
        Disposer.dispose(middleGradientShader);
        Disposer.dispose(backCloudMesh);
        Disposer.dispose(topCloudMesh);
        Disposer.dispose(nearCloudMesh);
        Disposer.dispose(midCloudMesh);
        Disposer.dispose(farCloudMesh);
        Disposer.dispose(offscreenBuffer);
        offscreenBuffer = null;
        Disposer.dispose(finalRenderer);
        Disposer.dispose(screenRenderer);
    }

    /**
     * Maps MIDDLE and HEAVY to their wind profiles and any other level to LIGHT_WIND; calling it
     * again replaces the profile used from the next frame on.
     */
    public void initWindLevel() {
        switch (additionInfo.getWindLevel()) {
            case MIDDLE:
                windLevel = WindLevel.MIDDLE_WIND;
                break;
            case HEAVY:
                windLevel = WindLevel.HEAVY_WIND;
                break;
            default:
                windLevel = WindLevel.LIGHT_WIND;
                break;
        }
    }

    /**
     * Switches updateFarClouds, advanceCloudLayer and updateGradients to their windy formulas and,
     * for light wind, raises getRenderPasses to 60.
     */
    @Override
    public void enableWind() {
        windy = true;
    }

    /**
     * Sends the speed formulas back to their calm branches.
     */
    @Override
    public void disableWind() {
        windy = false;
    }
}
