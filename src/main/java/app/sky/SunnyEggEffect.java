/*
 * Draws a sun with a chain of circle, hexagon and rainbow sprites in one full-screen shader pass,
 * and lets a touch drag slide them sideways. The constructor resolves a start and end SkyPhase
 * from the time info, loads six textures and creates a spring whose every value change recomputes
 * all sprite positions through updatePositions. Each frame, updateEffect nudges the spring's end
 * value so the layout drifts while untouched, then uploads strengths, positions, rotations and
 * textures as uniforms. Touch down pauses the drift and raises the pass count to 60, touch move
 * feeds the spring and fades strength up, and touch up fades strength back and restores 30 passes
 * after 600 ms.
 */
package app.sky;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.opengl.GLES20;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.oplus.weathereffect.AdditionInfo;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SimpleSpringListener;
import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;
import util.Disposer;
import shader.ShaderProgram;
import graphics.PostProcessPass;
import weather3.EffectException;
import weather3.EffectLog;
import weather3.TimeInfo;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;
import binder.TextureBinder;

public class SunnyEggEffect extends WeatherEffect {
    private static final String TAG = "SunnyEggEffect";

    /**
     * Rebound spring built from Origami-style tension 60 and friction 20, shared by every
     * instance; it sets how fast and how springily the sprites chase the finger.
     */
    private static final SpringConfig SPRING_CONFIG = SpringConfig.fromOrigamiTensionAndFriction(60.0, 20.0);

    /**
     * Fractions along the line from the sun (0) to circle 5 (1); updatePositions places circles 1
     * to 4 with the first four entries, and circle 5 itself sits at 1.0.
     */
    private static final float[] POSITION_OFFSETS = {0.13f, 0.37f, 0.425f, 0.67f, 1.0f};
    /**
     * Rainbow A sits at 0.52 of the sun-to-circle-5 line (further scaled by particleScale);
     * rainbow B at -0.05 lies just beyond the sun, on the side away from circle 5.
     */
    private static final float[] RAINBOW_OFFSETS = {0.52f, -0.05f};

    private final ShaderProgram shader;
    private final PostProcessPass particleRenderer;

    private TextureBinder textureBinder;
    private final com.valberen.gdxlite.graphics.texture.Texture sunTexture;
    private final com.valberen.gdxlite.graphics.texture.Texture circleTexture;
    private final com.valberen.gdxlite.graphics.texture.Texture hexagon1Texture;
    private final com.valberen.gdxlite.graphics.texture.Texture hexagon2Texture;
    private final com.valberen.gdxlite.graphics.texture.Texture rainbowATexture;
    private final com.valberen.gdxlite.graphics.texture.Texture rainbowBTexture;

    /**
     * Fixed in the constructor; when true, lerpUnlessDarkMode returns the DARKMODE phase values
     * instead of interpolating between the two phases.
     */
    private Boolean darkMode;
    private AdditionInfo additionInfo;

    /**
     * Fraction of the way from fromState to toState, taken from the time info or 0 without one;
     * only applyTimeInfo writes it, so it stays fixed after construction.
     */
    private float progress;
    /**
     * Sent to the shader as u_strength; the touch animator moves it between 0.82 and 1.0.
     */
    private float strength = 0.82f;

    /**
     * Sprite centres as fractions of screen width and height (screenDistance multiplies by the
     * pixel size); updatePositions replaces them on every spring update.
     */
    private Vector2 sunPosition;
    private Vector2 circle1Position;
    private Vector2 circle2Position;
    private Vector2 circle3Position;
    private Vector2 circle4Position;
    private Vector2 circle5Position;
    private Vector2 rainbowAPosition;
    private Vector2 rainbowBPosition;
    private Vector2 rainbowARotate;
    private Vector2 rainbowBRotate;

    /**
     * Phase anchor points; only their y components reach the sprites, while x comes from the
     * spring value.
     */
    private Vector2 gradientTop;
    private Vector2 gradientBottom;
    private SkyPhase fromState;
    private SkyPhase toState;

    private ValueAnimator animator;
    /**
     * Value of getRenderPasses: 60 while a finger is down, put back to 30 by resetFrameRateTask
     * 600 ms after release.
     */
    private int frameRate = 30;
    /**
     * Single spring whose value, kept roughly between 0 and 1 by the drift logic, slides every
     * sprite horizontally.
     */
    private Spring springSystem;
    /**
     * True from startAnimation until the reversed animator ends, so onTouchMove does not restart
     * the fade on every move event.
     */
    private boolean animating = false;
    /**
     * Set on touch down so the first drag events snap the spring to the finger instead of easing
     * toward it.
     */
    private boolean settling = false;
    /**
     * Stops the idle drift in updateEffect while a finger is down.
     */
    private boolean paused = false;
    /**
     * Sign of the idle drift: +1 or -1, flipped when the spring passes 1 or 0.
     */
    private int direction = 1;

    private Runnable resetFrameRateTask = new Runnable() {
        @Override
        public void run() {
            frameRate = 30;
        }
    };

    public SunnyEggEffect(WeatherEffectHost host, int sw, int sh, SkyPhase state, AdditionInfo additionInfo) {
        super(host, sw, sh);
        EffectLog.logDebugTag(TAG, "SunnyEggEffect created!");
        // Only the DARKMODE phase turns dark mode on; any other phase is used only for this check.
        this.darkMode = state == SkyPhase.DARKMODE;
        if (additionInfo == null) {
            additionInfo = new AdditionInfo();
        }
        this.additionInfo = additionInfo;
        // Runs before the spring exists and ends by calling updatePositions(0), so every position
        // field is set before the first frame draws.
        applyTimeInfo(this.additionInfo.getTimeInfo());
        shader = new ShaderProgram("base.vert", "sunny/sun_egg.frag");
        particleRenderer = new PostProcessPass(true, true);
        textureBinder = new binder.TextureBinder(0, 6, 8);
        sunTexture = new com.valberen.gdxlite.graphics.texture.Texture("sunny/sun.webp");
        circleTexture = new com.valberen.gdxlite.graphics.texture.Texture("sunny/Circle1.png");
        hexagon1Texture = new com.valberen.gdxlite.graphics.texture.Texture("sunny/Hexagon1.png");
        hexagon2Texture = new com.valberen.gdxlite.graphics.texture.Texture("sunny/Hexagon3.png");
        rainbowATexture = new com.valberen.gdxlite.graphics.texture.Texture("sunny/RainbowAhead.png");
        rainbowBTexture = new com.valberen.gdxlite.graphics.texture.Texture("sunny/RainbowBehind.png");
        // Textures must exist before their filters and wraps can be set.
        configureTextures();
        setupSpring();
        // The drift and spring motion need a frame every vsync, not only on request.
        setHostContinuousRendering(true);
    }

    /**
     * Linear filtering and clamp-to-edge on both axes for all six textures, so sampling at a
     * sprite's border does not wrap in texels from the opposite edge.
     */
    private void configureTextures() {
        sunTexture.setFilter(com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear, com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear);
        sunTexture.setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge, com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge);
        circleTexture.setFilter(com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear, com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear);
        circleTexture.setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge, com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge);
        hexagon1Texture.setFilter(com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear, com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear);
        hexagon1Texture.setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge, com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge);
        hexagon2Texture.setFilter(com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear, com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear);
        hexagon2Texture.setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge, com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge);
        rainbowATexture.setFilter(com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear, com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear);
        rainbowATexture.setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge, com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge);
        rainbowBTexture.setFilter(com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear, com.valberen.gdxlite.graphics.texture.Texture.TextureFilter.Linear);
        rainbowBTexture.setWrap(com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge, com.valberen.gdxlite.graphics.texture.Texture.TextureWrap.ClampToEdge);
    }

    /**
     * Returns MORNING only in daytime within 120 units of getCurrentTime after sunrise; night,
     * null time info and the rest of the day all give NOON.
     */
    private SkyPhase resolveState(TimeInfo timeInfo) {
        if (timeInfo != null && timeInfo.isDay()) {
            // Shortly after sunrise counts as morning
            if (timeInfo.getCurrentTime() >= timeInfo.getSunriseTime() && timeInfo.getCurrentTime() <= timeInfo.getSunriseTime() + 120) {
                return SkyPhase.MORNING;
            }
            return SkyPhase.NOON;
        }
        return SkyPhase.NOON;
    }

    /**
     * Picks the phase pair and progress: NOON leads to NIGHTFALL, anything else leads to NOON, and
     * with no time info both ends are NOON with progress 0, so every interpolation returns the
     * fromState values.
     */
    private void applyTimeInfo(TimeInfo timeInfo) {
        fromState = resolveState(timeInfo);
        if (timeInfo == null) {
            toState = fromState;
            progress = 0.0f;
        } else {
            switch (fromState) {
                case NOON:
                    toState = SkyPhase.NIGHTFALL;
                    break;
                default:
                    toState = SkyPhase.NOON;
                    break;
            }
            progress = timeInfo.getTransitionProgress();
        }
        // Progress 0.5 puts each anchor midway between the two phases' points; updateEffect
        // recomputes the same values each frame.
        gradientTop = lerpPosition(fromState.sunPosition, toState.sunPosition, progress);
        gradientBottom = lerpPosition(fromState.moonPosition, toState.moonPosition, progress);
        updatePositions(0.0f);
    }

    /**
     * Hooks every spring value change to updatePositions, so sprite geometry follows the spring
     * only when it moves rather than being rebuilt each frame.
     */
    private void setupSpring() {
        if (host == null) {
            throw new EffectException("SunnyDaytimeEffect.mWeatherSurfaceView cannot be null.");
        }
        // The spring comes from the host's shared spring system, which drives its updates.
        springSystem = host.getSpringSystem().createSpring();
        springSystem.setSpringConfig(SPRING_CONFIG);
        springSystem.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                float value = (float) springSystem.getCurrentValue();
                updatePositions(value);
            }
        });
    }

    /**
     * Queues the spring change with addTask instead of touching the spring directly, then requests
     * a render; x is divided by width, so 540 px on a 1080 px screen gives 0.5.
     */
    private void handleDrag(float x, float y) {
        addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    float normalizedX = x / getWidth();
                    // While settling, the value is set outright (a snap) and settling ends once
                    // the read-back value is within 0.01 of the target; after that only the end
                    // value changes, so the spring eases toward the finger.
                    if (settling) {
                        springSystem.setCurrentValue(normalizedX);
                        if (MathUtils.isEqual(normalizedX, (float) springSystem.getCurrentValue(), 0.01f)) {
                            settling = false;
                        }
                    } else {
                        springSystem.setEndValue(normalizedX);
                    }
                } catch (IllegalArgumentException e) {
                    EffectLog.logError(TAG, e.getMessage());
                }
            }
        });
        host.requestRender(true);
    }

    /**
     * Builds a 500 ms accelerate-decelerate animator from 0.82 to 1.0 that writes strength, starts
     * it and marks the effect animating.
     */
    private void startAnimation() {
        EffectLog.logDebugTag(TAG, "Start sunny egg animation!");
        if (isMainThread()) {
            animator = ValueAnimator.ofFloat(0.82f, 1.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    strength = (float) valueAnimator.getAnimatedValue();
                }
            });
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(500L);
        }
        animator.start();
        animating = true;
    }

    /**
     * Reverses the same animator over 200 ms, running strength back toward 0.82, and clears
     * animating only when it ends, so a move before then does not restart the fade.
     */
    private void stopAnimation() {
        EffectLog.logDebugTag(TAG, "Try to stop sunny egg animation!");
        if (isMainThread() && animator != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                    EffectLog.logDebugTag(TAG, "Sunny egg animation stopped.");
                }
            });
            animator.setDuration(200L);
            animator.reverse();
        }
    }

    /**
     * t is the spring value: as it goes from 0 to 1, sun x runs 0.9 to 0.53 and circle 5 x runs
     * 0.8 to 0.2, with y from the anchors. At t = 0, circle 1 lands at x = 0.9 + (0.8 - 0.9) *
     * 0.13 = 0.887.
     */
    private void updatePositions(float t) {
        sunPosition = computeLeftPosition(gradientTop, t);
        circle5Position = computeRightPosition(gradientBottom, t);
        circle1Position = lerpPosition(sunPosition, circle5Position, POSITION_OFFSETS[0]);
        circle2Position = lerpPosition(sunPosition, circle5Position, POSITION_OFFSETS[1]);
        circle3Position = lerpPosition(sunPosition, circle5Position, POSITION_OFFSETS[2]);
        circle4Position = lerpPosition(sunPosition, circle5Position, POSITION_OFFSETS[3]);
        rainbowAPosition = lerpPosition(sunPosition, circle5Position, RAINBOW_OFFSETS[0] * particleScale);
        // A negative factor extrapolates past the sun, away from circle 5.
        rainbowBPosition = lerpPosition(sunPosition, circle5Position, RAINBOW_OFFSETS[1]);
        // The pixel length between sun and circle 5 goes through a degree-to-radian conversion, so
        // the rainbow angle grows with that distance: 100 px gives about 1.745 rad.
        float distance = screenDistance(sunPosition, circle5Position);
        float rotation = (distance + 0.0f) * 3.1415926f / 180.0f;
        // Each rotation is passed as the cos and sin of the negated angle; rainbow B gets a
        // further half turn (π), so it faces the opposite way.
        rainbowARotate = new Vector2((float) Math.cos(-rotation), (float) Math.sin(-rotation));
        rainbowBRotate = new Vector2((float) Math.cos(-(rotation + 3.1415926f)), (float) Math.sin(-(rotation + 3.1415926f)));
    }

    private Vector2 computeLeftPosition(Vector2 gradientPos, float t) {
        return new Vector2(0.9f - t * 0.37f, gradientPos.y);
    }

    private Vector2 computeRightPosition(Vector2 gradientPos, float t) {
        return new Vector2(0.8f - t * 0.6f, gradientPos.y);
    }

    /**
     * Scaling the normalized difference by width and height turns it into pixels before its length
     * is taken, so the result depends on the screen aspect.
     */
    private float screenDistance(Vector2 from, Vector2 to) {
        Vector2 delta = new Vector2(to);
        delta.sub(from).scl(getWidth(), getHeight());
        return delta.len();
    }

    private Vector2 lerpPosition(Vector2 a, Vector2 b, float t) {
        return lerpPositionXY(a, b, t, t);
    }

    /**
     * Separate factors per axis; a factor outside 0 to 1 extrapolates, as the -0.05 rainbow offset
     * does.
     */
    private Vector2 lerpPositionXY(Vector2 a, Vector2 b, float tx, float ty) {
        float x = a.x + (b.x - a.x) * tx;
        float y = a.y + (b.y - a.y) * ty;
        return new Vector2(x, y);
    }

    /**
     * In dark mode a and b are ignored and the fixed dark value is returned whatever t is.
     */
    private float lerpUnlessDarkMode(float a, float b, float dark, float t) {
        if (darkMode) {
            return dark;
        }
        return a + (b - a) * t;
    }

    /**
     * Brings the spring to rest, then destroys it; dispose calls this last.
     */
    private void resetSpring() {
        springSystem.setAtRest();
        springSystem.destroy();
    }

    @Override
    public void updateEffect(float delta) {
        // Same anchors as applyTimeInfo; progress does not change, so these only repeat the
        // constructor's values.
        gradientTop = lerpPosition(fromState.sunPosition, toState.sunPosition, progress);
        gradientBottom = lerpPosition(fromState.moonPosition, toState.moonPosition, progress);
        // Each sprite's strength boost reuses one numeric SkyPhase field, interpolated by
        // progress, or taken from DARKMODE in dark mode.
        float circle1StrengthAdd = lerpUnlessDarkMode(fromState.sunSize, toState.sunSize, SkyPhase.DARKMODE.sunSize, progress);
        float circle2StrengthAdd = lerpUnlessDarkMode(fromState.starBrightness, toState.starBrightness, SkyPhase.DARKMODE.starBrightness, progress);
        float circle3StrengthAdd = lerpUnlessDarkMode(fromState.cloudCover, toState.cloudCover, SkyPhase.DARKMODE.cloudCover, progress);
        float circle4StrengthAdd = lerpUnlessDarkMode(fromState.fogDensity, toState.fogDensity, SkyPhase.DARKMODE.fogDensity, progress);
        float circle5StrengthAdd = lerpUnlessDarkMode(fromState.transitionSeconds, toState.transitionSeconds, SkyPhase.DARKMODE.transitionSeconds, progress);
        float rainbowStrengthAdd = lerpUnlessDarkMode(fromState.ambientLight, toState.ambientLight, SkyPhase.DARKMODE.ambientLight, progress);
        // While untouched, the spring drifts back and forth between 0 and 1
        if (!paused) {
            double current = springSystem.getCurrentValue();
            // Past 1 the target turns downward and below 0 upward; each frame the end value moves
            // by delta / 50, so a delta of 0.5 shifts it 0.01.
            if (current > 1.0) {
                direction = -1;
            }
            if (current < 0.0) {
                direction = 1;
            }
            try {
                springSystem.setEndValue(current + direction * delta / 50.0f);
            } catch (IllegalArgumentException e) {
                EffectLog.logError(TAG, e.getMessage());
            }
        }

        // Additive blend weighted by one minus the destination colour, so dark pixels brighten
        // more than bright ones; the standard alpha blend is restored after the pass.
        GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE);

        textureBinder.begin();
        shader.bind();
        shader.setFloat("u_alpha", getAlpha());
        // In small-scale mode the DPI factor comes from particleScale; otherwise it is 640 /
        // deviceDpi, so a 320 dpi screen gets 2.0.
        if (smallScale) {
            shader.setFloat("u_dpiScale", 1.0f / particleScale);
        } else {
            shader.setFloat("u_dpiScale", 640.0f / (float) deviceDpi);
        }
        shader.setFloat("u_strength", strength);
        shader.setFloat("u_isDarkMode", darkMode ? 1.0f : 0.0f);
        shader.setFloat("u_circle1StrengthAdd", circle1StrengthAdd);
        shader.setFloat("u_circle2StrengthAdd", circle2StrengthAdd);
        shader.setFloat("u_circle3StrengthAdd", circle3StrengthAdd);
        shader.setFloat("u_circle4StrengthAdd", circle4StrengthAdd);
        shader.setFloat("u_circle5StrengthAdd", circle5StrengthAdd);
        shader.setFloat("u_rainbowStrengthAdd", rainbowStrengthAdd);
        shader.setVec2("u_resolution", getWidth(), getHeight());
        shader.setVec2("u_sunWH", sunTexture.getWidth(), sunTexture.getHeight());
        shader.setVec2("u_circleWH", circleTexture.getWidth(), circleTexture.getHeight());
        shader.setVec2("u_hexagon1WH", hexagon1Texture.getWidth(), hexagon1Texture.getHeight());
        shader.setVec2("u_hexagon2WH", hexagon2Texture.getWidth(), hexagon2Texture.getHeight());
        shader.setVec2("u_rainbowAWH", rainbowATexture.getWidth(), rainbowATexture.getHeight());
        shader.setVec2("u_rainbowBWH", rainbowBTexture.getWidth(), rainbowBTexture.getHeight());
        shader.setVector2("u_sunPosition", sunPosition);
        shader.setVector2("u_circle1Position", circle1Position);
        shader.setVector2("u_circle2Position", circle2Position);
        shader.setVector2("u_circle3Position", circle3Position);
        shader.setVector2("u_circle4Position", circle4Position);
        shader.setVector2("u_circle5Position", circle5Position);
        shader.setVector2("u_rainbowAPosition", rainbowAPosition);
        shader.setVector2("u_rainbowBPosition", rainbowBPosition);
        shader.setVector2("u_rainbowARotate", rainbowARotate);
        shader.setVector2("u_rainbowBRotate", rainbowBRotate);
        // Small-scale mode passes 0.7 / particleScale; otherwise sprites keep scale 1.
        if (smallScale) {
            shader.setFloat("u_particleScaleInverse", 0.7f / particleScale);
        } else {
            shader.setFloat("u_particleScaleInverse", 1.0f);
        }
        // Each texture goes to a unit taken from the binder between begin and end, and that unit
        // goes to the sampler uniform.
        shader.setTexture("u_texSun", textureBinder.bind(sunTexture));
        shader.setTexture("u_texCircle", textureBinder.bind(circleTexture));
        shader.setTexture("u_texHexagon1", textureBinder.bind(hexagon1Texture));
        shader.setTexture("u_texHexagon2", textureBinder.bind(hexagon2Texture));
        shader.setTexture("u_texRainbowA", textureBinder.bind(rainbowATexture));
        shader.setTexture("u_texRainbowB", textureBinder.bind(rainbowBTexture));
        // One full-screen pass draws every sprite in the shader.
        particleRenderer.render(shader);
        shader.unbind();
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        textureBinder.end();
    }

    @Override
    public int getRenderPasses() {
        // The pass count follows touch state through frameRate.
        return frameRate;
    }

    @Override
    public void dispose() {
        // Frees the GPU resources, ends the animator only on the main thread, stops continuous
        // rendering and destroys the spring last.
        super.dispose();
        EffectLog.logDebugTag(TAG, "SunnyEggEffect disposed.");
        Disposer.dispose(shader);
        Disposer.dispose(particleRenderer);
        Disposer.dispose(sunTexture);
        Disposer.dispose(circleTexture);
        Disposer.dispose(hexagon1Texture);
        Disposer.dispose(hexagon2Texture);
        Disposer.dispose(rainbowATexture);
        Disposer.dispose(rainbowBTexture);
        if (isMainThread() && animator != null) {
            animator.end();
        }
        setHostContinuousRendering(false);
        resetSpring();
    }

    @Override
    public void onTouchMove(float x, float y, float x1, float y1) {
        // Every move drags the spring; the strength fade starts only when no fade is already
        // running.
        handleDrag(x, y);
        if (animating) {
            return;
        }
        startAnimation();
    }

    @Override
    public void onTouchDown() {
        super.onTouchDown();
        // Snap mode plus paused drift lets the spring jump to the first touch point without the
        // drift fighting it.
        settling = true;
        paused = true;
        if (host != null) {
            // Cancels a pending reset so a quick re-touch keeps 60 passes.
            host.removeCallbacks(resetFrameRateTask);
        }
        frameRate = 60;
    }

    @Override
    public void onTouchUp() {
        // Drift resumes, strength fades back if it was raised, and the pass count drops to 30
        // after 600 ms.
        paused = false;
        if (animating) {
            stopAnimation();
        }
        if (host != null) {
            host.postDelayed(resetFrameRateTask, 600L);
        }
    }
}
