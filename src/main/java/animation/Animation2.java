package animation;

/**
 * An animation driven by the engine's frame clock.
 */
public interface Animation2 {

    /** Called each frame with the uptime in milliseconds. */
    void tick(long now);

    void stop();
}
