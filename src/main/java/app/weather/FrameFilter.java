package app.weather;

/**
 * Decides whether a frame passes, given the manager and a delay.
 */
public interface FrameFilter {
    boolean accept(WeatherServiceManager manager, long delay);
}
