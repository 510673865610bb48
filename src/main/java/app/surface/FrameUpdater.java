/*
 * A per-frame callback that takes a double, with an optional postUpdate hook that does nothing by
 * default.
 */
package app.surface;

public interface FrameUpdater {
    void onUpdate(double d);

    default void postUpdate(double d) {
    }

    final class DefaultImpls {
        public static void postUpdate(FrameUpdater frameUpdater, double d) {
        }
    }
}
