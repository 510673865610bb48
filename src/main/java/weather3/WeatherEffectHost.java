package weather3;

import android.content.Context;

import com.facebook.rebound.BaseSpringSystem;

/** What a weather effect needs from the view that draws it. */
public interface WeatherEffectHost {
    Context getContext();

    /** 1 on a full-size device; smaller values thin out the particles. */
    float getParticleScale();

    /** Null unless a spring system was set; the sunny effect needs one. */
    BaseSpringSystem getSpringSystem();

    /** Switches continuous rendering on or off; off renders only on request. */
    void setRenderContinuously(boolean continuously);

    void requestRender(boolean force);

    boolean postDelayed(Runnable action, long delayMillis);

    boolean removeCallbacks(Runnable action);
}
