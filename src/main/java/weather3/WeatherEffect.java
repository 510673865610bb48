package weather3;

import android.opengl.GLES20;
import android.os.Looper;

import java.util.ArrayList;

import lifecycle.Disposable;

/**
 * One weather effect drawn by a WeatherEffectHost. The host calls update once per frame on the GL
 * thread; show fades the effect in, hide fades it out and, once it is gone, tells the finish
 * listener.
 */
public abstract class WeatherEffect implements Disposable {

    /** Told when a hidden effect has faded out. */
    public interface FinishListener {
        void onDisappear();
    }

    private static final float FADE_SECONDS = 0.5f;

    protected final WeatherEffectHost host;
    protected final float particleScale;
    /** Small devices draw fewer and smaller particles, at a lower frame rate. */
    protected final boolean smallScale;
    protected final boolean lowFrameRate;
    protected final int deviceDpi;

    private int width;
    private int height;
    private int translationY;
    private float alpha = 1f;
    private float speedScale = 1f;
    private float elapsedTime;
    private boolean ending;
    private FinishListener finishListener;
    private final ArrayList<Runnable> tasks = new ArrayList<>();

    protected WeatherEffect(WeatherEffectHost host, int width, int height) {
        this.host = host;
        this.width = width;
        this.height = height;
        this.particleScale = host.getParticleScale();
        this.smallScale = particleScale <= 0.5f;
        this.lowFrameRate = smallScale;
        this.deviceDpi = host.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    /** Draws one frame; [deltaTime] is the time since the last frame in seconds. */
    public abstract void updateEffect(float deltaTime);

    /** Frames per second this effect wants. */
    public abstract int getRenderPasses();

    /** Runs the queued tasks, advances the clock and the fade, then draws. */
    public void update(float deltaTime) {
        runPendingTasks();
        elapsedTime += deltaTime * speedScale;
        float step = deltaTime / FADE_SECONDS;
        alpha = ending ? Math.max(0f, alpha - step) : Math.min(1f, alpha + step);
        updateEffect(deltaTime);
        if (ending && alpha == 0f && finishListener != null) {
            finishListener.onDisappear();
        }
    }

    public void show() {
        ending = false;
        alpha = 0f;
    }

    public void hide() {
        ending = true;
    }

    public boolean isEnding() {
        return ending;
    }

    /** Whether the host keeps rendering without requests; by default while fading out. */
    protected boolean canRenderContinuously() {
        return ending;
    }

    public void setFinishListener(FinishListener listener) {
        finishListener = listener;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getAspectRatio() {
        return (float) width / height;
    }

    public int getTranslationY() {
        return translationY;
    }

    public void setTranslationY(int translationY) {
        this.translationY = translationY;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public float getSpeedScale() {
        return speedScale;
    }

    public void setSpeedScale(float speedScale) {
        this.speedScale = speedScale;
    }

    /** The time-of-day mode (see EffectUtils.getTimeOfDayState). */
    public void setMode(int mode) {
    }

    public void setDrawArea(float x1, float y1, float x2, float y2) {
    }

    /** Host frame delay in milliseconds, as this effect wants it. */
    public long adjustDelay(long delay) {
        return delay;
    }

    protected void setHostContinuousRendering(boolean continuously) {
        host.setRenderContinuously(continuously);
    }

    protected void setRenderContinuously(boolean continuously) {
        setHostContinuousRendering(continuously);
    }

    /** Queues [task] to run on the GL thread before the next frame. */
    protected void addTask(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    protected void runPendingTasks() {
        Runnable[] pending;
        synchronized (tasks) {
            pending = tasks.toArray(new Runnable[0]);
            tasks.clear();
        }
        for (Runnable task : pending) {
            task.run();
        }
    }

    protected boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    protected void clearScreen() {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** Hooks the weather effects override; the base does nothing. */
    public void setScene(int scene) {
    }

    public void setEffectType(int effectType) {
    }

    public void setUiMode(int uiMode) {
    }

    public void slowDown() {
    }

    public void restoreSpeed() {
    }

    public void slowMotion() {
    }

    public void normalSpeed() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void enableWind() {
    }

    public void disableWind() {
    }

    public void onStrongWind() {
    }

    public void onCalmWind() {
    }

    public void onInteractionStart() {
    }

    public void onInteractionEnd() {
    }

    public void onTouchDown() {
    }

    public void onTouchUp() {
    }

    public void onTouchMove(float x, float y, float x1, float y1) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public void dispose() {
        synchronized (tasks) {
            tasks.clear();
        }
    }
}
