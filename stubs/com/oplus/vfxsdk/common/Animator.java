// Stand-in for the COE engine SDK's Animator (the maker's renderer, not served): a named scene animation.
package com.oplus.vfxsdk.common;

public class Animator {
    private final String name;
    private boolean playing;
    private Runnable endListener;

    public Animator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
    }

    /** Ends the animation; the end listener runs as when it finishes. */
    public void stop() {
        boolean wasPlaying = playing;
        playing = false;
        if (wasPlaying && endListener != null) {
            endListener.run();
        }
    }

    public void setAnimEndListener(Runnable listener) {
        endListener = listener;
    }
}
