/*
 * Draws an animated cloudy sky: a gradient or image sky background plus clouds drawn as textured
 * point sprites that drift toward the camera. The constructor picks a wind preset and a sky tone
 * pair from the AdditionInfo. It then builds the particle arrays and meshes. Each frame,
 * updateEffect calls updateParticles to move the particles and upload them. It then calls
 * renderSky, which draws the sky and clouds into a reduced-size framebuffer and composites that
 * onto the screen. The particle arrays, the wind preset and the tone pair are shared state that
 * these methods read and write.
 */
package app.wind;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;
import app.graphics.math.Vector3;

import background.TextureGenerator;

import camera.PerspectiveCamera2;

import com.oplus.weathereffect.AdditionInfo;
import binder.TextureBinder;
import com.valberen.gdxlite.graphics.texture.PKMTexture;
import com.valberen.gdxlite.graphics.texture.Texture;

import framebuffer.FrameBuffer;

import glformat.GlTextureFormat;

import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;

import graphics.PostProcessPass;


import util.Disposer;

import weather3.EffectLog;
import weather3.FoldState;
import weather3.GradientBackground;
import weather3.TimeInfo;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

public class CloudyEffect extends WeatherEffect {
    /**
     * Used only as the camera position, which puts the eye 0.2 above the origin.
     */
    private static final Vector3 windForce = new Vector3(0, 0.2f, 0);
    /**
     * Fixed per-particle x and y offsets, drawn once at start. The two followers in each group of
     * three add these to their leader's position.
     */
    private Vector2[] cloudSpeeds;
    private PerspectiveCamera2 camera;
    private ShaderProgram cloudyShader;
    private ShaderProgram finalShader;
    private TextureBinder textureBinder;
    private PostProcessPass blendPassA;
    private PostProcessPass blendPassB;
    private FrameBuffer frameBuffer;
    private PKMTexture cloudTexture;
    private PKMTexture noiseTexture;
    private Texture fromTexture;
    private Texture toTexture;
    private TextureGenerator textureFactory;
    // Four floats per particle: x, y, z and a variant index
    private float[] positions;
    // Four floats per particle: size, angle, variant index and fade factor
    private float[] attribs;
    private Mesh positionMesh;
    private Mesh attribMesh;
    /**
     * Number of particles updated and drawn. It starts at 80% of particleCount and grows by one
     * every 20 frames.
     */
    private int visibleCount;
    private boolean paused;
    private int frameCounter;
    private GradientBackground skyRenderer;
    private SkyTone fromTone;
    private SkyTone toTone;
    private float timeAccum = 0;
    /**
     * Ordinals of the currently loaded sky textures; the initial -1 forces both to load on the
     * first renderSky.
     */
    private int fromIndex = -1;
    private int toIndex = -1;
    /**
     * Weight of toTone in the sky and cloud colors, where 0 means pure fromTone.
     */
    private float timeBlend;
    private AdditionInfo info;
    private WindLevel windLevel;
    private boolean isLight;
    private int particleCount;

    public CloudyEffect(WeatherEffectHost host,int width,int height, boolean isLight, AdditionInfo info) {
        super(host,width,height);
        EffectLog.logDebugTag("CloudyEffect", "CloudyEffect created!");
        // The info must be non-null before updateWindLevel and updateSkyTransition read it, and
        // windLevel must be set before particleCount is taken from it.
        this.info = info == null ? new AdditionInfo() : info;
        this.isLight = isLight;
        updateWindLevel();
        updateSkyTransition(this.info.getTimeInfo());
        this.particleCount = windLevel.frequency;
        paused = false;
        // Must be set before loadTextures, because resetParticle divides by visibleCount when
        // spacing the initial depths.
        visibleCount = (int) (particleCount * 0.8);

        blendPassA = new PostProcessPass(true, false);
        blendPassB = new PostProcessPass(true, true);

        camera = new PerspectiveCamera2(90, getWidth(), getHeight());
        camera.near = 0.1f;
        camera.far = 100;
        camera.position.copyFrom(windForce);
        camera.lookAt(0, 0, -1f);
        camera.update();

        frameCounter = 0;
        textureBinder = new TextureBinder(0, 6, 9);

        skyRenderer = new GradientBackground(false);
        skyRenderer.init();

        loadTextures();
        setHostContinuousRendering(true);
        textureFactory = new TextureGenerator();
        textureFactory.setSize(width,height);
    }

    /**
     * Both ends are inclusive; an empty or reversed range matches nothing.
     */
    private boolean isInRange(int rangeBegin, int rangeEnd, int input) {
        if (rangeBegin >= rangeEnd) {
            return false;
        } else {
            return input >= rangeBegin && input <= rangeEnd;
        }
    }

    /**
     * Takes a depth z (negative in front of the camera) and returns 0.4 up to 10 units away, then
     * falls linearly to 0 at 60. For example, z = -35 gives 0.4 * (1 - 25/50) = 0.2.
     */
    private float getWindFactor(int y) {
        y = -y;
        float normalFactor = 0.4f;
        if (y > 10) {
            normalFactor = 0.4f * (1 - (y - 10) / 50.0f);
        }
        return normalFactor;
    }

    private void renderSky(float deltaTime) {
        boolean texChanged = false;
        // Load texture given the “tone type”
        if (fromIndex != fromTone.ordinal()) {
            fromIndex = fromTone.ordinal();
            fromTexture = loadSkyTexture(fromIndex);
            texChanged = true;
        }
        if (toIndex != toTone.ordinal()) {
            toIndex = toTone.ordinal();
            toTexture = loadSkyTexture(toIndex);
            skyRenderer.setTextures(fromTexture, toTexture);
        } else if (texChanged) {
            skyRenderer.setTextures(fromTexture, toTexture);
        }
        // Blend between the two background textures
        skyRenderer.setOffset(timeBlend);
        // Always render background with full opacity
        skyRenderer.setAlpha(1.0f);
        // Initialize framebuffer if not created
        if (frameBuffer == null) {
            // Created on first use at 1/2.5 of the effect size, so 1080x2400 gives 432x960.
            frameBuffer = new FrameBuffer(GlTextureFormat.RGBA8888, (int)(getWidth() / 2.5f), (int)(getHeight() / 2.5f), false);
        }
        // Begin rendering into framebuffer
        frameBuffer.begin();
        if (isLight){
            GLES20.glClearColor(1, 1, 1, 1);
        }else {
            GLES20.glClearColor(0.1137f, 0.1294f, 0.1725f, 1);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Draw gradient background (sky)
        skyRenderer.draw(deltaTime, textureBinder);
        // Releases the sky's texture units before the cloud pass binds its own.
        textureBinder.end();
        // Apply cloud shader effect
        cloudyShader.begin();
        float intensity = 0.008f;
        float timeBase = deltaTime * intensity;
        // Dividing by 0.0167 scales the step to a 60 fps frame, so at 60 fps u_time grows by about
        // 0.008 per frame.
        float timeFactor = timeBase / 0.0167F;
        timeAccum += timeFactor;
        cloudyShader.setUniformf("u_time", timeAccum);

        Vector3 fromTopColor = new Vector3(fromTone.topColor);
        Vector3 fromBottomColor = new Vector3(fromTone.bottomColor);
        Vector3 toTopColor = new Vector3(toTone.topColor);
        Vector3 toBottomColor = new Vector3(toTone.bottomColor);

        // Linear blend by timeBlend. For MORNING to NOON at 0.5, the top color becomes (255,
        // 252.5, 252.5), which is then scaled to the 0..1 range for the shader.
        Vector3 topColor = fromTopColor.scale(1.0f - timeBlend).add(toTopColor.scale(timeBlend));
        Vector3 bottomColor = fromBottomColor.scale(1.0f - timeBlend).add(toBottomColor.scale(timeBlend));

        cloudyShader.setUniformVector3("u_topColor", topColor.scale(1.0f / 255.0f));
        cloudyShader.setUniformVector3("u_bottomColor", bottomColor.scale(1.0f / 255.0f));
        cloudyShader.setUniformf("u_timeFactor", windLevel.strengthX * 0.1f);
        cloudyShader.setUniformMatrix("u_projViewTrans", camera.combined);
        cloudyShader.setUniformf("u_pointSizeScale", particleScale);
        cloudyShader.setUniformTexture("cloudyMap", textureBinder.bind(cloudTexture));
        cloudyShader.setUniformTexture("noiseMap", textureBinder.bind(noiseTexture));
        positionMesh.bind(cloudyShader);
        attribMesh.bind(cloudyShader);
        // Only the first visibleCount particles are drawn; the rest wait in the buffers.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, visibleCount);
        cloudyShader.end();
        positionMesh.unbind(cloudyShader);
        attribMesh.unbind(cloudyShader);
        // Done rendering to framebuffer
        // Set viewport and render final image to screen
        frameBuffer.end(0, getTranslationY(), getWidth(), getHeight());
        finalShader.begin();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        finalShader.setUniformTexture("u_tex0", textureBinder.bind(frameBuffer.getColorTexture()));
        finalShader.setUniformf("u_alpha", getAlpha());
        blendPassB.render(finalShader);
        finalShader.end();
        GLES20.glViewport(0, getTranslationY(), getWidth(), getHeight());
        textureBinder.end();
    }

    /**
     * Lays out particle index in both arrays. At start, depths are spread evenly from 0 toward
     * -60: index 40 of 80 gets z = -30 and size (-0.5 + 1) * 1024 * decay. On respawn, a particle
     * goes back to the far depth -60 with size 1.
     */
    private void resetParticle(int index, boolean onStart) {
        if (onStart) {
            positions[index * 4 + 2] = (float) (-60 * index) / (float) visibleCount;
            attribs[index * 4] = (positions[index * 4 + 2] / 60.0f + 1) * 1024 * windLevel.decay;
            if (cloudSpeeds[index] == null) {
                cloudSpeeds[index] = new Vector2();
            }
            cloudSpeeds[index].x = MathUtils.random(-0.002f, 0.002f);
            cloudSpeeds[index].y = MathUtils.random(-0.2f, 0.2f);
        } else {
            positions[index * 4 + 2] = -60;
            attribs[index * 4] = 1;
        }
        // x is random within plus or minus ten times the preset's sensitivity, then pushed out of
        // the band between -0.15 and 0.15 unless it is exactly 0.
        positions[index * 4] = windLevel.sensitivity * 10 * ((float) Math.random() * 2 - 1);
        if (positions[index * 4] > 0 && positions[index * 4] < 0.15f) {
            positions[index * 4] = 0.15f;
        } else if (positions[index * 4] > -0.15f && positions[index * 4] < 0) {
            positions[index * 4] = -0.15f;
        }

        // y is uniform between phase and limit, except that particles near the center column (|x|
        // < 0.5) are placed at y = 3.
        positions[index * 4 + 1] = (windLevel.limit + windLevel.phase) / 2.0f + (windLevel.limit - windLevel.phase) / 2.0f * ((float) Math.random() * 2 - 1);
        if (positions[index * 4] < 0.5f && positions[index * 4] > -0.5f) {
            positions[index * 4 + 1] = 3;
        }


        // The variant index is drawn separately for the position and attrib arrays, so the two
        // values can differ.
        positions[index * 4 + 3] = (int) (Math.random() * 1000) % 3;
        attribs[index * 4 + 1] = (float) (Math.random() * Math.PI);
        attribs[index * 4 + 2] = (int) (Math.random() * 1000) % 3;
        attribs[index * 4 + 3] = getWindFactor((int) positions[index * 4 + 2]);
    }

    /**
     * Returns NOON when there is no time info or it is not day. MORNING covers sunrise through
     * sunrise + 120 inclusive, NOON the rest of the span up to sunset, and NIGHT everything else.
     */
    private SkyTone resolveSkyTone(TimeInfo timeInfo) {
        if (timeInfo == null || !timeInfo.isDay()) return SkyTone.NOON;
        int morningStart = timeInfo.getSunriseTime();
        int morningEnd = morningStart + 120;
        int current = timeInfo.getCurrentTime();
        if (isInRange(morningStart, morningEnd, current)) {
            return SkyTone.MORNING;
        } else if (current <= timeInfo.getSunsetTime() && current >= timeInfo.getSunriseTime()) {
            return SkyTone.NOON;
        } else {
            return SkyTone.NIGHT;
        }
    }

    /**
     * Maps sunset type 1 and 2 to their nightfall tones; any other value gives NIGHTFALL0.
     */
    private SkyTone getSunsetTone() {
        int sunsetType = info.getSunsetType();
        switch (sunsetType) {
            case 1:
                return SkyTone.NIGHTFALL1;
            case 2:
                return SkyTone.NIGHTFALL2;
            default:
                return SkyTone.NIGHTFALL0;
        }
    }

    /**
     * Each color table holds two RGBA colors with channels in 0..1.
     */
    private static final float[] noonColors = {129.0f / 255.0f, 178.0f / 255.0f, 222.0f / 255.0f, 1.0f,
            9.0f / 255.0f, 110.0f / 255.0f, 204.0f / 255.0f, 1.0f};
    private static final float[] nightColors = {29.0f / 255.0f, 33.0f / 255.0f, 44.0f / 255.0f, 1.0f,
            7.0f / 255.0f, 14.0f / 255.0f, 29.0f / 255.0f, 1.0f};
    /**
     * Indexed by SkyTone ordinal, so the order must match the enum's constant order.
     */
    private static final String[] bgPaths = {
            "bg/bg_cloudy_morning.webp",
            "bg/bg_cloudy_noon.webp",
            "bg/bg_cloudy_nightfall.webp",
            "bg/bg_cloudy_nightfall.webp",
            "bg/bg_cloudy_nightfall.webp",
            "bg/bg_night.webp"
    };

    /**
     * Ordinal 1 (NOON) and 5 (NIGHT) get generated gradients. Every other tone loads its image
     * from bgPaths.
     */
    private Texture loadSkyTexture(int toneIndex) {
        if (toneIndex == 1) {
            // Noon: generate a gradient texture
            return textureFactory.renderGradient(noonColors);
        } else if (toneIndex == 5) {
            // Night: generate a dark gradient texture
            return textureFactory.renderGradient(nightColors);
        }
        return new Texture(bgPaths[toneIndex]);
    }

    private void loadTextures() {
        cloudTexture = new PKMTexture("cloudy/cloudy.pkm"
                , GLES30.GL_COMPRESSED_RGB8_ETC2);
        cloudTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        cloudTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        noiseTexture = new PKMTexture("cloudy/noise.pkm"
                , GLES30.GL_COMPRESSED_RGB8_ETC2);
        noiseTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        noiseTexture.setWrap(Texture.TextureWrap.MirroredRepeat, Texture.TextureWrap.MirroredRepeat);
        cloudyShader = new ShaderProgram("cloudy/cloudy.vert", "cloudy/cloudy.frag");
        finalShader = new ShaderProgram("base.vert", "cloudy/final.frag");
        createBuffers();
    }

    /**
     * Particles with index above visibleCount get z = 1. That is past the respawn threshold of
     * -0.5, so when one becomes visible it is first respawned at the far depth.
     */
    private void createBuffers() {
        positions = new float[particleCount * 4];
        attribs = new float[particleCount * 4];
        cloudSpeeds = new Vector2[particleCount];
        for (int i = 0; i < particleCount; i++) {
            resetParticle(i, true);
            if (i > visibleCount) {
                positions[i * 4 + 2] = 1;
            }
        }
        int positionNum = positions.length;
        positionMesh = new Mesh(false, positionNum, new VertexAttribute(4, "position"));
        positionMesh.setVertices(positions, 0, positions.length);
        int attribNum = attribs.length;
        attribMesh = new Mesh(false, attribNum, new VertexAttribute(4, "attrib"));
        attribMesh.setVertices(attribs, 0, attribs.length);
    }

    /**
     * A dark theme always shows a static NIGHT sky. In a light theme, a MORNING start blends
     * toward NOON and a NOON start blends toward the sunset tone, both by the time info's
     * transition progress. NIGHT, or a missing time info, holds a single tone.
     */
    private void updateSkyTransition(TimeInfo timeInfo) {
        if (!isLight){
            fromTone = SkyTone.NIGHT;
            toTone = fromTone;
            timeBlend = 0;
            return;
        }
        fromTone = resolveSkyTone(timeInfo);
        if (timeInfo != null) {
            switch (fromTone) {
                case MORNING:
                    toTone = SkyTone.NOON;
                    timeBlend = timeInfo.getTransitionProgress();
                    break;
                case NIGHT:
                    toTone = SkyTone.NIGHT;
                    timeBlend = 0;
                    break;
                default:
                    toTone = getSunsetTone();
                    timeBlend = timeInfo.getTransitionProgress();
                    break;
            }
        } else {
            toTone = fromTone;
            timeBlend = 0;
        }
    }

    /**
     * Particles past -0.5 respawn far away. The rest move toward the camera by strengthY * 0.02
     * per 60 fps frame, times getSpeedScale(), and four times faster while paused.
     */
    private void updateParticles(float deltaTime) {
        frameCounter++;
        if (visibleCount < particleCount && (frameCounter % 20 == 0)) {
            visibleCount = visibleCount + 1;
        }
        for (int i = 0; i < visibleCount; i++) {
            if (positions[i * 4 + 2] > -0.5f) {
                resetParticle(i, false);
            } else {
                float decay = getSpeedScale();
                // Within 5 units of the camera, the step is scaled by z / -8, so a particle at z =
                // -4 moves at half speed.
                if (positions[i * 4 + 2] > -5) {
                    float scale = positions[i * 4 + 2] / -8.0f;
                    if (paused) {
                        positions[i * 4 + 2] += windLevel.strengthY * 4 * (scale * 0.02f * deltaTime / 0.0167F) * decay;
                    } else {
                        positions[i * 4 + 2] += windLevel.strengthY * (scale * 0.02f * deltaTime / 0.0167F) * decay;
                    }
                } else {
                    if (paused) {
                        positions[i * 4 + 2] += windLevel.strengthY * 4 * (0.02f * deltaTime / 0.0167F) * decay;
                    } else {
                        positions[i * 4 + 2] += windLevel.strengthY * (0.02f * deltaTime / 0.0167F) * decay;
                    }
                }
                attribs[i * 4 + 3] = getWindFactor((int) positions[i * 4 + 2]);
                // Size grows linearly with nearness: 256 * decay at z = -60 and 1024 * decay at z
                // = 0.
                attribs[i * 4] = ((positions[i * 4 + 2] / 60.0f + 1) * 768 + 256) * windLevel.decay;
            }
        }
        // Particles i - 1 and i follow particle i - 2 at their own offsets
        for (int i = 2; i < visibleCount; i += 3) {
            // The cloudSpeeds offsets are fixed, so followers keep a constant x and y spacing from
            // the leader and share its depth.
            positions[i * 4] = positions[(i - 2) * 4] + cloudSpeeds[i].x;
            positions[(i - 1) * 4] = positions[(i - 2) * 4] + cloudSpeeds[i - 1].x;
            positions[i * 4 + 1] = positions[(i - 2) * 4 + 1] + cloudSpeeds[i].y;
            positions[(i - 1) * 4 + 1] = positions[(i - 2) * 4 + 1] + cloudSpeeds[i - 1].y;
            positions[i * 4 + 2] = positions[(i - 2) * 4 + 2];
            positions[(i - 1) * 4 + 2] = positions[(i - 2) * 4 + 2];
        }
        // Both arrays are uploaded every frame because every visible particle may have changed.
        positionMesh.setVertices(positions, 0, positions.length);
        attribMesh.setVertices(attribs, 0, attribs.length);
    }

    @Override
    protected boolean canRenderContinuously() {
        return isEnding();
    }

    @Override
    public void updateEffect(float deltaTime) {
        updateParticles(deltaTime);
        renderSky(deltaTime);
    }

    /**
     * Returns 30 under lowFrameRate or for light wind while running, and 60 otherwise, including
     * light wind while paused.
     */
    @Override
    public int getRenderPasses() {
        if (lowFrameRate) {
            return 30;
        }
        switch (info.getWindLevel()) {
            case LIGHT:
                if (paused) {
                    return 60;
                } else {
                    return 30;
                }
            default:
                return 60;
        }
    }

    /**
     * A folded phone uses the plain presets and any other fold state uses the FOLDABLE ones; any
     * wind level other than MIDDLE or HEAVY maps to light. The particle arrays are sized once in
     * the constructor, so a later call does not change the particle count.
     */
    public void updateWindLevel() {
        if (info.getPhoneFoldState() == FoldState.FOLDED) {
            switch (info.getWindLevel()) {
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
        } else {
            switch (info.getWindLevel()) {
                case MIDDLE:
                    windLevel = WindLevel.FOLDABLE_MIDDLE_WIND;
                    break;
                case HEAVY:
                    windLevel = WindLevel.FOLDABLE_HEAVY_WIND;
                    break;
                default:
                    windLevel = WindLevel.FOLDABLE_LIGHT_WIND;
                    break;
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        EffectLog.logDebugTag("CloudyEffect", "CloudyEffect disposed!");
        Disposer.dispose(cloudTexture);
        Disposer.dispose(noiseTexture);
        Disposer.dispose(cloudyShader);
        Disposer.dispose(finalShader);
        Disposer.dispose(frameBuffer);
        Disposer.dispose(textureFactory);
        // The references are nulled so a later renderSky would create a new framebuffer rather
        // than reuse the disposed one.
        textureFactory = null;
        frameBuffer = null;
        Disposer.dispose(blendPassA);
        Disposer.dispose(blendPassB);
        Disposer.dispose(skyRenderer);
        Disposer.dispose(positionMesh);
        Disposer.dispose(attribMesh);
        setHostContinuousRendering(false);
    }

    @Override
    public void pause() {
        // While set, updateParticles moves clouds four times faster and getRenderPasses may return
        // 60 for light wind.
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }
}
