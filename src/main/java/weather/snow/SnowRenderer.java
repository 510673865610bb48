/*
 * Renders falling snow as GL point particles. The CPU never moves a particle: its position and
 * start time are fixed when it is emitted, and the shader receives time, time scale and the preset
 * velocity as uniforms. The constructor picks a SnowPreset from precipitation type, wind level and
 * fold state, and sizes the emitter and batch from it. load creates the shaders, texture and a
 * fresh batch, and resize builds the camera and two downscaled frame buffers; draw needs all
 * three. Each frame setState supplies time, alpha, speed and vertical offset, then draw emits
 * particles and renders them either straight to the screen or through accumulated passes.
 */
package weather.snow;

import android.opengl.GLES20;

import com.oplus.weathereffect.AdditionInfo;
import com.valberen.gdxlite.graphics.texture.Texture;

import app.graphics.math.Vector3;
import camera.PerspectiveCamera2;
import util.Disposer;
import effect.Effect2;
import framebuffer.FrameBuffer;
import shader.ShaderProgram;
import glformat.GlTextureFormat;
import graphics.PostProcessPass;
import binder.TextureBinder;
import weather3.FoldState;

/**
 * 雪粒子渲染器，负责渲染雪花效果。
 */
public class SnowRenderer extends Effect2 {
    /**
     * Initial view direction of the camera.
     */
    private static final Vector3 GRAVITY_DIRECTION = new Vector3(0, -0.1f, 1);
    private Texture snowTexture;
    private ShaderProgram shader;
    /**
     * Rebuilt on every resize; its combined and view matrices feed the particle shader.
     */
    private PerspectiveCamera2 camera;
    private ParticleEmitter particleEmitter;
    /**
     * Ring buffer sized by preset.COUNT; replaced in load and recreated in draw when null.
     */
    private ParticleBatch particles;
    // About the previous frame texture
    private FrameBuffer newFrame;
    /**
     * Accumulates the blend passes, and the final shader draws it to the screen.
     */
    private FrameBuffer lastFrame;
    // Blend shader and final shader post-processing
    private ShaderProgram blendShader;
    private ShaderProgram finalShader;
    private PostProcessPass blender;

    // Configuration
    private AdditionInfo info;
    /**
     * Never null, because the constructor falls back to MIDDLE.
     */
    private final PrecipitationType type;
    private SnowPreset preset;

    // OpenGL point size scaling
    private float pointScale;

    /**
     * Divides both frame buffer dimensions and, on the blend path, the point size; setQuality sets
     * it to 2 or 4.
     */
    private int scale; // Render target downscale
    // Render specific states
    private float time;
    /**
     * Effect alpha times the day/night opacity; the final shader applies it on the blend path, and
     * the particle shader on the direct path.
     */
    private float finalAlpha;
    /**
     * Speed scale of the owning effect; it scales both emission and the advance of time.
     */
    private float timeStep;
    /**
     * Vertical viewport offset, used only when drawing to the screen and never for the off-screen
     * passes.
     */
    private int viewportY;
    /**
     * Carries the fractional particle count between frames; after each draw it stays below
     * 1/SCALE.
     */
    private float elapsed;

    // Horizontal mirroring of the final frame, 0 for left wind
    private float mirror;

    /**
     * type and info are resolved before selectPreset because it reads both, and the emitter and
     * batch below depend on the preset it picks.
     */
    public SnowRenderer(PrecipitationType type, AdditionInfo info) {
        this.finalAlpha = 1;
        this.timeStep = 1;

        this.time = 0;
        this.pointScale = 1;
        this.scale = 4;

        this.type = type != null ? type : PrecipitationType.MIDDLE;
        this.info = info != null ? info : new AdditionInfo();
        // Only LEFTWIND gives 0; any other direction sets u_needMirror to 1 for the final frame.
        this.mirror = this.info.getWindDirection() == AdditionInfo.WindDirection.LEFTWIND ? 0 : 1;

        selectPreset(); // Select render preset

        // Instantiate particle objects
        this.particleEmitter = new ParticleEmitter(preset.ORIGIN, preset.OFFSET);
        // load disposes this batch and replaces it with a new one of the same size.
        this.particles = new ParticleBatch(preset.COUNT);
    }

    /**
     * Frees the shaders, texture, batch, frame buffers and blender. load calls it first, so a
     * reload does not keep the earlier objects.
     */
    private void releaseResources(){
        Disposer.dispose(shader);
        Disposer.dispose(snowTexture);
        Disposer.dispose(particles);

        Disposer.dispose(newFrame);
        newFrame = null;
        Disposer.dispose(lastFrame);
        lastFrame = null;

        Disposer.dispose(blendShader);
        Disposer.dispose(finalShader);
        Disposer.dispose(blender);
    }

    @Override
    public void dispose() {
        this.releaseResources();
    }

    /**
     * Frame buffer sizes use scale, so setQuality has to run first; for example, 1080x2400 with
     * scale 4 gives 270x600 buffers.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        this.camera = new PerspectiveCamera2(90, getWidth(), getHeight());
        // Depth runs from 0 to 2 in front of the origin; the same far value goes to the shader as
        // u_farClip.
        camera.near = 0;
        camera.far = 2;
        camera.direction.copyFrom(GRAVITY_DIRECTION);
        camera.setPosition(0, 0, 0);
        camera.update();

        // The old buffers are disposed before being replaced, so a resize does not hold on to
        // their GL objects.
        Disposer.dispose(newFrame);
        newFrame = new FrameBuffer(GlTextureFormat.RG8, width / scale, height / scale, false);
        Disposer.dispose(lastFrame);
        lastFrame = new FrameBuffer(GlTextureFormat.RG8, width / scale, height / scale, false);
    }

    /**
     * Creates GL objects, so it needs a current GL context and must run before the first draw.
     */
    public void load() {
        this.releaseResources();
        // Particle shader
        this.shader = new ShaderProgram("snow/snow.vert", "snow/snow.frag");
        // Pre-load particle objects
        this.particles = new ParticleBatch(this.preset.COUNT);
        this.snowTexture = new Texture("particle_dof_blur.png");

        // Pre-load blend shader and final shader, also the blender
        this.blendShader = new ShaderProgram("base.vert", "snow/blend.frag");
        this.finalShader = new ShaderProgram("base.vert", "snow/final.frag");
        this.blender = new PostProcessPass(true, true);
    }

    /**
     * Selects the preset from the precipitation type, wind level and fold state.
     */
    public void selectPreset() {
        // Folded devices use the plain presets and any other fold state the FOLDABLE_ ones. The
        // type picks the row: LIGHT, or any type not listed, gives light snow. Any wind level
        // other than MIDDLE or HEAVY gives light wind. Example: HEAVY type with HEAVY wind while
        // unfolded gives FOLDABLE_HEAVY_SNOW_HEAVY_WIND, with SCALE 30 and COUNT 2500.
        SnowPreset selectedPreset;
        if (info.getPhoneFoldState() == FoldState.FOLDED) {
            switch (this.type) {
                case SLEET:
                    switch (this.info.getWindLevel()) {
                        case MIDDLE:
                            selectedPreset = SnowPreset.SLEET_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            selectedPreset = SnowPreset.SLEET_HEAVY_WIND;
                            break;
                        default:
                            selectedPreset = SnowPreset.SLEET_LIGHT_WIND;
                            break;
                    }
                    break;
                case MIDDLE:
                    switch (this.info.getWindLevel()) {
                        case MIDDLE:
                            selectedPreset = SnowPreset.MIDDLE_SNOW_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            selectedPreset = SnowPreset.MIDDLE_SNOW_HEAVY_WIND;
                            break;
                        default:
                            selectedPreset = SnowPreset.MIDDLE_SNOW_LIGHT_WIND;
                            break;
                    }
                    break;
                case HEAVY:
                    switch (this.info.getWindLevel()) {
                        case MIDDLE:
                            selectedPreset = SnowPreset.HEAVY_SNOW_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            selectedPreset = SnowPreset.HEAVY_SNOW_HEAVY_WIND;
                            break;
                        default:
                            selectedPreset = SnowPreset.HEAVY_SNOW_LIGHT_WIND;
                            break;
                    }
                    break;
                default:
                    switch (this.info.getWindLevel()) {
                        case MIDDLE:
                            selectedPreset = SnowPreset.LIGHT_SNOW_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            selectedPreset = SnowPreset.LIGHT_SNOW_HEAVY_WIND;
                            break;
                        default:
                            selectedPreset = SnowPreset.LIGHT_SNOW_LIGHT_WIND;
                            break;
                    }
                    break;
            }
        } else {
            switch (type) {
                case SLEET:
                    switch (this.info.getWindLevel()) {
                        case MIDDLE:
                            selectedPreset = SnowPreset.FOLDABLE_SLEET_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            selectedPreset = SnowPreset.FOLDABLE_SLEET_HEAVY_WIND;
                            break;
                        default:
                            selectedPreset = SnowPreset.FOLDABLE_SLEET_LIGHT_WIND;
                            break;
                    }
                    break;
                case MIDDLE:
                    switch (info.getWindLevel()) {
                        case MIDDLE:
                            selectedPreset = SnowPreset.FOLDABLE_MIDDLE_SNOW_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            selectedPreset = SnowPreset.FOLDABLE_MIDDLE_SNOW_HEAVY_WIND;
                            break;
                        default:
                            selectedPreset = SnowPreset.FOLDABLE_MIDDLE_SNOW_LIGHT_WIND;
                            break;
                    }
                    break;
                case HEAVY:
                    switch (info.getWindLevel()) {
                        case MIDDLE:
                            selectedPreset = SnowPreset.FOLDABLE_HEAVY_SNOW_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            selectedPreset = SnowPreset.FOLDABLE_HEAVY_SNOW_HEAVY_WIND;
                            break;
                        default:
                            selectedPreset = SnowPreset.FOLDABLE_HEAVY_SNOW_LIGHT_WIND;
                            break;
                    }
                    break;
                default:
                    switch (info.getWindLevel()) {
                        case MIDDLE:
                            selectedPreset = SnowPreset.FOLDABLE_LIGHT_SNOW_MIDDLE_WIND;
                            break;
                        case HEAVY:
                            selectedPreset = SnowPreset.FOLDABLE_LIGHT_SNOW_HEAVY_WIND;
                            break;
                        default:
                            selectedPreset = SnowPreset.FOLDABLE_LIGHT_SNOW_LIGHT_WIND;
                            break;
                    }
                    break;
            }
        }
        // Only the preset changes here; an emitter or batch already built from the previous preset
        // is not rebuilt.
        this.preset = selectedPreset;
    }

    /**
     * Draws the effect.
     *
     * @param deltaTime Frame delta time.
     * @param textureBinder Texture binder used for this frame.
     */
    public void draw(float deltaTime, TextureBinder textureBinder) {
        // Re-build particle stuff if not present
        if (particleEmitter == null) {
            // Recreated only when null; a batch recreated below starts empty, so nothing is drawn
            // until particles are emitted.
            particleEmitter = new ParticleEmitter(preset.ORIGIN, preset.OFFSET);
        }
        if (particles == null) {
            particles = new ParticleBatch(preset.COUNT);
        }

        // Accumulate emission by time step, keeping the fractional rest
        elapsed += timeStep;
        // Whole particles due this frame. With SCALE 2.6092 and timeStep 1: elapsed 1 gives 2 and
        // leaves 0.2335; the next frame 1.2335 gives 3 and leaves about 0.084, averaging SCALE per
        // frame.
        int particleCount = (int) (preset.SCALE * elapsed);
        // Removes only the emitted share and keeps the rest; with SCALE 0.5, one particle is
        // emitted every second frame.
        elapsed -= particleCount / preset.SCALE;
        // The blend path draws BLEND_PASSES sub-steps into downscaled buffers and accumulates them
        // before compositing; the other path draws once, straight to the screen.
        if (preset.USE_BLEND) {
            // New particles start one frame ahead of the current time
            float startTime = this.time + timeStep * deltaTime;

            // Every particle for this frame is emitted before the passes, so all passes draw them.
            particleEmitter.emit(particles, startTime, particleCount);

            // Emits and update for blend passes, in the same frame
            float passOffset = (preset.CYCLE_LENGTH - preset.BLEND_PASSES) * deltaTime / preset.CYCLE_LENGTH;
            // Across one frame the passes advance time by deltaTime*timeStep in total. Example: 8
            // passes, CYCLE_LENGTH 19, deltaTime 0.019, timeStep 1: passOffset is 0.011, so the
            // first pass adds 0.012 and the other seven 0.001 each, for 0.019.
            for (int i = 0; i < preset.BLEND_PASSES; i++) {
                newFrame.begin();
                // Each pass starts from opaque black and adds particles with
                // ONE/ONE_MINUS_SRC_ALPHA blending.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Bind and render
                {
                    textureBinder.begin();

                    this.shader.bind();
                    this.shader.setUniformf("u_enableBlend", preset.USE_BLEND ? 1.0f : 0.0f);
                    this.shader.setUniformMatrix("u_projViewTrans", camera.combined);
                    this.shader.setUniformMatrix("u_viewTrans", camera.view);
                    this.shader.setUniformf("u_time", this.time);
                    this.shader.setUniformf("u_farClip", camera.far);
                    // Fixed at 2.0 because finalAlpha is applied once, later, by the final shader.
                    this.shader.setUniformf("u_finalAlpha", 2.0f);
                    this.shader.setUniformi("u_tex0", textureBinder.bind(snowTexture));
                    this.shader.setUniformf("u_timeScale", preset.TIME_SCALE);
                    this.shader.setUniformf("u_xToFace", preset.VELOCITY.x);
                    this.shader.setUniformf("u_velocity", preset.VELOCITY.y);
                    this.shader.setUniformf("u_zToFace", preset.VELOCITY.z);
                    // Points shrink by scale to match the downscaled target.
                    this.shader.setUniformf("u_pointSizeScale", this.pointScale / this.scale);
                    // Render our particles
                    this.particles.render(this.shader);
                    this.shader.unbind();

                    textureBinder.end();
                }
                textureBinder.begin();
                // Mix blend pass
                newFrame.end(0, 0, getWidth() / scale, getHeight() / scale);
                lastFrame.begin(); {
                    // With blending off, the blend shader's output replaces lastFrame's contents
                    // instead of adding to them; it is turned back on after the pass.
                    GLES20.glDisable(GLES20.GL_BLEND);
                    // Blend
                    {
                        this.blendShader.bind();

                        // Reads the accumulated frame together with this pass's particles.
                        this.blendShader.setUniformi("u_texLast", textureBinder.bind(lastFrame.getColorTexture()));
                        this.blendShader.setUniformi("u_texNew", textureBinder.bind(newFrame.getColorTexture()));

                        this.blender.render(this.blendShader);

                        this.blendShader.unbind();
                    }
                    GLES20.glEnable(GLES20.GL_BLEND);
                }
                lastFrame.end(0, 0, getWidth() / scale, getHeight() / scale);
                // Advance time by one cycle step, plus the remaining offset on the first pass
                this.time += (deltaTime / preset.CYCLE_LENGTH + passOffset) * timeStep;
                // Zeroed so the frame's leftover time is added only on the first pass.
                passOffset = 0;

                textureBinder.begin();
            }
            // Render final frame
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Composites the accumulated buffer to the screen, offset by viewportY, with normal
            // alpha blending, the mirror flag and finalAlpha.
            GLES20.glViewport(0, viewportY, getWidth(), getHeight()); {
                this.finalShader.bind();

                this.finalShader.setUniformi("u_tex0", textureBinder.bind(lastFrame.getColorTexture()));
                this.finalShader.setUniformf("u_needMirror", mirror);
                this.finalShader.setUniformf("u_alpha", this.finalAlpha);

                this.blender.render(this.finalShader);

                this.finalShader.unbind();
            }
            GLES20.glViewport(0, 0, getWidth(), getHeight());
        }
        else {
            // Full-resolution path: pointScale is not divided by scale, and finalAlpha goes
            // straight to the particle shader.
            GLES20.glViewport(0, viewportY, getWidth(), getHeight());
            {
                textureBinder.begin();

                this.shader.bind();
                this.shader.setUniformf("u_enableBlend", preset.USE_BLEND ? 1.0f : 0.0f);
                this.shader.setUniformMatrix("u_projViewTrans", camera.combined);
                this.shader.setUniformMatrix("u_viewTrans", camera.view);
                this.shader.setUniformf("u_time", this.time);
                this.shader.setUniformf("u_farClip", camera.far);
                this.shader.setUniformf("u_finalAlpha", this.finalAlpha);
                this.shader.setUniformi("u_tex0", textureBinder.bind(snowTexture));
                this.shader.setUniformf("u_timeScale", preset.TIME_SCALE);
                this.shader.setUniformf("u_xToFace", preset.VELOCITY.x);
                this.shader.setUniformf("u_velocity", preset.VELOCITY.y);
                this.shader.setUniformf("u_zToFace", preset.VELOCITY.z);
                this.shader.setUniformf("u_pointSizeScale", this.pointScale);
                // Render our particles
                this.particles.render(this.shader);
                this.shader.unbind();

                textureBinder.end();
            }

            // Emitted after drawing with the current time as start time, so these particles are
            // first drawn on the next call.
            this.particleEmitter.emit(particles, time, particleCount);
        }

        // Restores the unshifted viewport so later drawing is not offset by viewportY.
        GLES20.glViewport(0, 0, getWidth(), getHeight());
    }

    /**
     * Sets the render quality, which scales the point size and chooses the render target downscale.
     *
     * @param quality Quality value.
     */
    public void setQuality(float quality) {
        // Goes to the shader as the point size scale on both paths.
        this.pointScale = quality;

        // Below 0.5 this gives 2, otherwise 4; for example, 0.4 gives half-size buffers and a
        // blend-path point scale of 0.2. Buffer sizes change only at the next resize.
        this.scale = quality < 0.5 ? 2 : 4;
    }

    /**
     * Set the render state for the next frame.
     *
     * @param time          Current time of the owning effect.
     * @param finalAlpha    Final alpha value for building up final frame.
     * @param timeStep      Time step scale.
     * @param viewportY     Where <code>glViewport</code> should start from.
     */
    public void setState(float time, float finalAlpha, float timeStep, int viewportY) {
        // Overwrites the time advanced by draw's blend passes, so those advances only shape the
        // sub-steps within one frame.
        this.time = time;
        this.finalAlpha = finalAlpha;
        this.timeStep = timeStep;

        this.viewportY = viewportY;
    }
}
