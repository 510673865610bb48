/*
 * Declares the contract for an animation engine: setup and configuration from a context and
 * graffiti config, attaching and resizing a surface, playing, resetting and looking up named
 * animators, forwarding events and numeric parameters, and release.
 */
package animation3;

import android.content.Context;
import android.view.Surface;

import com.oplus.vfxsdk.common.Animator;

import java.util.Map;

import wallpaper.graffiti.PhotoGraffitiConfig;

public interface AnimationEngine {
    void initialize();

    void setup(Context context, PhotoGraffitiConfig config);

    void stop();

    boolean isPlaying();

    void attachSurface(Surface surface, int width, int height);

    void reset(String name);

    void resize(int width, int height);

    Map<String, Animator> getAnimators();

    Animator getAnimator(String name);

    void play(String name);

    void release();

    /**
     * Generic varargs of type T can cause an unchecked generic-array warning; this annotation
     * suppresses that warning.
     */
    @SuppressWarnings("unchecked")
    <T> void dispatchEvent(int state, int value, String key, T... args);

    void start();

    void configure(Context context, PhotoGraffitiConfig config);

    void setParameter(String name, double value);
}
