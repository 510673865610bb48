package weather3;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SpringSystem;
import com.oplus.weathereffect.AdditionInfo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view that draws one weather effect. startWeatherUpdate asks for a weather type (the dst
 * values); the next frame takes it over (the src values) and lets EffectManager pick and build the
 * effect for it. Once delayPause is set, continuous rendering stops after that many milliseconds.
 */
public class WeatherSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, WeatherEffectHost {

    private final EffectManager effectManager = new EffectManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BaseSpringSystem springSystem = SpringSystem.create();
    private final float particleScale;

    private int srcEffectType;
    private AdditionInfo srcAdditionInfo;
    private int dstEffectType;
    private AdditionInfo dstAdditionInfo;
    private int dstTimeOfDay = -1;
    private boolean updatePending;
    private int timeOfDay;
    private WeatherEffect effect;
    private long lastFrameNanos;
    private volatile float delayPause;

    public WeatherSurfaceView(Context context) {
        super(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        particleScale = am != null && am.isLowRamDevice() ? 0.5f : 1f;
    }

    /** Sets up the GL context and starts rendering into the holder. */
    public void initView() {
        setEGLContextClientVersion(3);
        setRenderer(this);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Asks for [effectType] with [additionInfo]; [timeOfDay] below 0 takes the time of day from
     * the info's sunrise, sunset and current time.
     */
    public synchronized void startWeatherUpdate(int effectType, AdditionInfo additionInfo, int timeOfDay) {
        dstEffectType = effectType;
        dstAdditionInfo = additionInfo;
        dstTimeOfDay = timeOfDay;
        updatePending = true;
        setRenderContinuously(true);
    }

    public synchronized int getSrcEffectType() {
        return srcEffectType;
    }

    public synchronized AdditionInfo getSrcAdditionInfo() {
        return srcAdditionInfo;
    }

    public synchronized int getDstEffectType() {
        return dstEffectType;
    }

    public synchronized AdditionInfo getDstAdditionInfo() {
        return dstAdditionInfo;
    }

    public float getDelayPause() {
        return delayPause;
    }

    /** Draws continuously for [delayPause] more milliseconds, then stops. */
    public synchronized void setDelayPause(float delayPause) {
        this.delayPause = delayPause;
        if (delayPause > 0) {
            setRenderContinuously(true);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context holds none of the old effect's GL objects: the next frame builds anew.
        effectManager.clear();
        effect = null;
        lastFrameNanos = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        effectManager.resize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.nanoTime();
        float deltaTime = lastFrameNanos == 0 ? 0f : (now - lastFrameNanos) / 1e9f;
        lastFrameNanos = now;
        AdditionInfo info;
        int type;
        synchronized (this) {
            if (updatePending) {
                updatePending = false;
                srcEffectType = dstEffectType;
                srcAdditionInfo = dstAdditionInfo;
                timeOfDay = dstTimeOfDay >= 0 ? dstTimeOfDay
                        : EffectUtils.getTimeOfDayState(dstAdditionInfo == null ? null : dstAdditionInfo.getTimeInfo());
            }
            info = srcAdditionInfo;
            type = srcEffectType;
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (info == null) {
            return;
        }
        WeatherEffect next = effectManager.getEffect(this, info, type, timeOfDay);
        if (next != null && next != effect) {
            next.show();
        }
        effect = next;
        if (effect != null) {
            effect.update(deltaTime);
        }
        synchronized (this) {
            if (delayPause > 0) {
                delayPause -= deltaTime * 1000f;
                if (delayPause <= 0) {
                    setRenderContinuously(false);
                }
            }
        }
    }

    @Override
    public float getParticleScale() {
        return particleScale;
    }

    @Override
    public BaseSpringSystem getSpringSystem() {
        return springSystem;
    }

    @Override
    public void setRenderContinuously(boolean continuously) {
        setRenderMode(continuously ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void requestRender(boolean force) {
        requestRender();
    }

    /** The view is never attached to a window, so delayed work runs on the main looper. */
    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        return mainHandler.postDelayed(action, delayMillis);
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        mainHandler.removeCallbacks(action);
        return true;
    }
}
