/*
 * Renders a rotating star field into half-height offscreen buffers and composites the result onto
 * the screen. create() builds the shaders, meshes and timeout timer. resize() must then run before
 * render(), because it creates the frame buffers, the camera and the orbit transform.
 * startTransition() ramps the rotation rate up with an animator and turns on trail accumulation in
 * nightBuffer. reverseTransition() ramps the rate back down and starts a 1500 ms timer; when
 * render()'s poll sees that timer expire, the transition ends and the trails are cleared.
 */
package app.sky;

import android.animation.ValueAnimator;
import android.opengl.GLES20;
import android.view.animation.PathInterpolator;

import app.graphics.math.MathUtils;
import app.graphics.math.Matrix4;
import app.graphics.math.Vector3;
import camera.PerspectiveCamera;
import effect.Effect2;
import glformat.GlTextureFormat;
import shader.ShaderProgram;
import framebuffer.FrameBuffer;
import binder.TextureBinder;
import graphics.PostProcessPass;
import graphics.QuadDrawer;
import util.Disposer;

public class SunNightSprite extends Effect2 {
    private ShaderProgram sunShader;
    private ShaderProgram finalShader;
    private ShaderProgram blendShader;
    private StarField starField;

    private Vector3 sunPosition;
    private QuadDrawer quadMesh;
    private PostProcessPass blendMesh;
    private int starCount;

    private FrameBuffer sunBuffer;
    private FrameBuffer nightBuffer;

    private Matrix4 orbitTransform;
    private PerspectiveCamera projection;

    private float alpha;
    private ValueAnimator animator;
    private float angle;
    private CountdownTimer transition;
    private float time;
    private boolean transitioning;
    private int viewportY;
    private float dpiScale;

    private void ensureAnimator() { // creates the rotation speed animator on first use
        if (animator == null) {
            PathInterpolator interpolator =
                    new PathInterpolator(
                            PATH_CURVE[0], PATH_CURVE[1], PATH_CURVE[2], PATH_CURVE[3]);

            // angle is a rate that render() multiplies by delta; start() sweeps it from 0 to 50
            // over 1000 ms, and reverse() sweeps it back.
            animator = ValueAnimator.ofFloat(new float[]{0.0f, 50.0f});
            animator.setDuration(1000L);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            angle = ((Float) animator.getAnimatedValue()).floatValue();
                        }
                    });
        }
    }

    /**
     * Renders stars into sunBuffer only, using the current orbitTransform and accumulated time;
     * the caller decides whether that buffer is shown directly or folded into nightBuffer.
     */
    private void drawScene() {
        sunBuffer.begin();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // Clears the star buffer to opaque black each pass.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        sunShader.begin();
        sunShader.setUniformMatrix("u_projViewTrans", projection.combined);
        sunShader.setUniformMatrix("u_worldTrans", orbitTransform);
        sunShader.setUniformFloat("u_time", time);
        sunShader.setUniformFloat("u_dpiScale", dpiScale);

        starField.render(sunShader);
        sunShader.end();
        sunBuffer.end(0, viewportY, getWidth(), getHeight());
    }

    public void render(float delta, TextureBinder textureBinder) {
        // Polling comes first, so a timeout that passed since the last frame ends the transition
        // and clears nightBuffer before this frame picks a branch.
        transition.poll();
        time += delta;
        // Blending stays off so the offscreen passes overwrite their targets instead of blending.
        GLES20.glDisable(GLES20.GL_BLEND);
        // During a transition the frame splits into 5 substeps. Each substep rotates by a fifth of
        // delta*angle, redraws the stars and blends them into nightBuffer, which keeps accumulated
        // trails.
        if (transitioning) {
            // decrease is rounded down to a multiple of 0.002, and the remainder carries into the
            // next substep. For example, 0.0024 gives 0.002 with 0.0004 carried, then 0.0028 gives
            // 0.002 with 0.0008 carried. Over the five substeps the total is 0.012 minus the final
            // carry, which is below 0.002. The carry starts again at zero each frame.
            float carry = 0.0f;
            for (int i = 0; i < 5; i++) {
                float decrease = carry + 0.0024f;
                // These rotations build up in orbitTransform from frame to frame, because only
                // resize() rebuilds it.
                orbitTransform.rotate(new Vector3(0, 0, 1), (delta / 5.0f) * angle);
                drawScene();
                nightBuffer.begin();
                blendShader.begin();
                // The blend samples the accumulated trail image as u_tex0 and the fresh star pass
                // as u_tex1, together with the quantized alphaDecrease.
                blendShader.setUniformTexture(
                        "u_tex0", textureBinder.bind(nightBuffer.getTexture()));
                blendShader.setUniformTexture("u_tex1", textureBinder.bind(sunBuffer.getTexture()));
                float alphaDecrease = MathUtils.floor(decrease / 0.002f) * 0.002f;
                blendShader.setUniformFloat("u_alphaDecrease", alphaDecrease);
                carry = decrease - alphaDecrease;
                blendMesh.render(blendShader);
                blendShader.end();
                nightBuffer.end(0, viewportY, getWidth(), getHeight());
            }
        } else {
            drawScene();
        }
        // Alpha blending is re-enabled for the final composite.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        finalShader.begin();
        // While transitioning, the composite shows the accumulated trails in nightBuffer;
        // otherwise it shows the plain star pass.
        finalShader.setUniformTexture(
                "u_tex0", textureBinder.bind(transitioning ? nightBuffer.getTexture() : sunBuffer.getTexture()));
        finalShader.setUniformFloat("u_alpha", alpha);
        quadMesh.render(finalShader);
        finalShader.end();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public SunNightSprite(int starCount, Vector3 position, float dpiScale) {
        transitioning = false;
        alpha = 1.0f;
        angle = 50.0f;
        time = 0.0f;
        viewportY = 0;
        this.dpiScale = 1.0f;
        this.starCount = starCount;
        // A null position falls back to (1.2, 1.3, 0), the same value as StarLayout.NORMAL_STARS's
        // spread; resize() places the orbit there.
        sunPosition = position == null ? new Vector3(1.2f, 1.3f, 0.0f) : position;
        this.dpiScale = dpiScale;
    }

    public void setViewportY(int viewportY) {
        this.viewportY = viewportY;
    }

    @Override
    public void dispose() {
        Disposer.dispose(sunShader);
        Disposer.dispose(blendShader);
        Disposer.dispose(finalShader);
        Disposer.dispose(quadMesh);
        Disposer.dispose(blendMesh);
        Disposer.dispose(sunBuffer);
        sunBuffer = null;
        Disposer.dispose(nightBuffer);
        nightBuffer = null;
        Disposer.dispose(starField);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // The buffers take the full width and half the height, at least 1 pixel each; for example,
        // a height of 1 gives 1 / 2 = 0, which is raised to 1.
        int bufferWidth = Math.max(width, 1);
        int bufferHeight = Math.max(height / 2, 1);
        // The previous buffers are released before new ones are allocated, because every resize
        // creates fresh buffers.
        Disposer.dispose(sunBuffer);
        Disposer.dispose(nightBuffer);
        sunBuffer = new FrameBuffer(
                GlTextureFormat.RG8, bufferWidth, bufferHeight
                , false
        );
        nightBuffer = new FrameBuffer(
                GlTextureFormat.RG8, bufferWidth, bufferHeight, false
        );
        // For 1080x2400, bufferHeight is 1200 and the second argument is 1200/1080*2, about 2.22.
        projection = new PerspectiveCamera(2.0f, (float) bufferHeight / bufferWidth * 2.0f);
        // Any rotation built up during transitions is discarded here, and the orbit restarts as a
        // plain translation to sunPosition.
        this.orbitTransform = new Matrix4().identity();
        this.orbitTransform.setTranslation(sunPosition);
    }

    public void create() {
        sunShader = new ShaderProgram("sunny/sun_night.vert", "sunny/sun_night.frag");
        blendShader = new ShaderProgram("base.vert", "sunny/sun_night_blend.frag");
        finalShader = new ShaderProgram("base.vert", "sunny/sun_night_final.frag");
        starField = new StarField(starCount);
        quadMesh = new QuadDrawer(QUAD_VERTICES, true);
        blendMesh = new PostProcessPass(true, true);

        // The listener runs from poll() inside render(), so nightBuffer is cleared during
        // rendering, and the next transition starts with no old trails.
        transition =
                new CountdownTimer(1500L, new CountdownTimer.TimeoutListener() {
                    @Override
                    public void onTimeout() {
                        transitioning = false;
                        nightBuffer.begin();
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        nightBuffer.end(0, viewportY, getWidth(), getHeight());
                    }
                });
    }

    boolean isTransitioning() {
        return transitioning;
    }

    /**
     * Stopping the timer cancels a timeout pending from reverseTransition(), so restarting within
     * 1500 ms does not end the new transition early.
     */
    public void startTransition() {
        ensureAnimator();
        animator.start();
        transitioning = true;
        transition.stop();
    }

    /**
     * transitioning stays true here, so trails keep accumulating while the rotation slows; only
     * the timer's expiry clears the flag.
     */
    public void reverseTransition() {
        ensureAnimator();
        animator.reverse();
        transition.start();
    }

    /**
     * These are the control points of a cubic curve from (0,0) to (1,1) that shapes the animator's
     * timing.
     */
    private static final float[] PATH_CURVE = {0.66f, 0.0f, 0.34f, 1.0f};
    /**
     * Twenty floats in four groups of five; in each group the first two values span x from -1 to 1
     * and y from 0 to 1, and the last two values span 0 to 1.
     */
    private static final float[] QUAD_VERTICES = {-1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f,};
}
