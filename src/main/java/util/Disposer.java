package util;

import lifecycle.Disposable;

/** Disposes what it is given, if anything. */
public final class Disposer {
    private Disposer() {
    }

    public static void dispose(Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
