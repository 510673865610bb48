/*
 * Counts replays in static state and decides, from the gap since the previous call, whether the
 * count starts over.
 */
package app.common;

import android.os.SystemClock;

class VideoReplayController {
    private static int replayCount = 0;
    private static long lastPlayTime = 0L;

    public static boolean shouldLimitReplay() {
        long timeDiff = lastPlayTime;
        lastPlayTime = SystemClock.elapsedRealtime();
        // The gap is measured from the previous call, not the first one: more than 1,800,000 ms
        // (30 minutes) resets the count to 1 and returns true.
        if (timeDiff != 0L && lastPlayTime - timeDiff > 1800000L) {
            LogUtils.debug("VideoRePlayController", "time is over , limitCount =" + replayCount + " isNeedControl =true");
            replayCount = 1;
            return true;
        } else {
            replayCount++;
            // Within the window, calls one through nine return true and the tenth returns false,
            // until a long gap or resetReplayLimit.
            boolean shouldLimit = replayCount < 10L;
            LogUtils.debug("VideoRePlayController", "time is ok , limitCount =" + replayCount + " isNeedControl =" + shouldLimit);
            return shouldLimit;
        }
    }

    public static void resetReplayLimit() {
        replayCount = 0;
        lastPlayTime = 0L;
    }
}
