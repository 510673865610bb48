/*
 * Drives a repeating tick on the main thread. setTicking(true) runs tickRunnable at once, which
 * notifies the listener and then posts itself again for the next whole second or whole minute,
 * depending on secondPrecision. setTicking(false) or stop clears running, and the queued runnable
 * then returns without posting again. stop also unregisters screenReceiver if one is set.
 */
package com.heytap.widgetengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;

public class TimeTick {
    private Context context;
    private OnTickListener listener;
    private Calendar calendar;
    private boolean running;
    private Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver screenReceiver;
    private final boolean secondPrecision;

    /**
     * Only a change of state acts, so calling setTicking(true) twice never starts a second chain
     * of posts.
     */
    public void setTicking(boolean ticking) {
        if (!running && ticking) {
            running = true;
            tickRunnable.run();
        } else if (running && !ticking) {
            running = false;
            handler.removeCallbacks(tickRunnable);
        }
    }

    public void setListener(OnTickListener listener) {
        this.listener = listener;
    }

    public TimeTick(Context context, boolean secondPrecision) {
        this.context = context;
        calendar = Calendar.getInstance();
        this.secondPrecision = secondPrecision;
    }

    // Notifies the listener and reschedules itself at the next full second or minute.
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing any queued copy first keeps exactly one tick scheduled, even when run is
            // called while another is pending.
            handler.removeCallbacks(this);
            if (!running)
                return;
            calendar.setTimeInMillis(System.currentTimeMillis());
            if (listener != null)
                listener.onTick();
            // Before API 26 java.time is unavailable, so the fixed 1000 ms delay is used and ticks
            // drift from second boundaries.
            long delay = 1000;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant instant = calendar.toInstant();
                ZoneId zoneId = calendar.getTimeZone().toZoneId();
                ZonedDateTime next = instant.atZone(zoneId);
                // Example: in minute mode, 10:15:42.300 gives a next tick at 10:16:00.000, a delay
                // of 17700 ms. In second mode, it gives 10:15:43.000, a delay of 700 ms.
                if (secondPrecision)
                    next = next.plusSeconds(1);
                else {
                    next = next.plusMinutes(1);
                    next = next.withSecond(0);
                }
                next = next.withNano(0);
                Instant nextInstant = next.toInstant();
                Duration duration = java.time.Duration.between(instant, nextInstant);
                delay = duration.toMillis();
                if (delay <= 0)
                    delay = 1000;
            }
            handler.postDelayed(this, delay);
        }
    };

    public interface OnTickListener {
        void onTick();
    }

    /**
     * Unregister errors, such as a receiver that was never registered, are swallowed, and the
     * field is cleared either way.
     */
    private void unregisterReceiver() {
        if (screenReceiver != null) {
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (Exception ignore) {
            }
        }
        screenReceiver = null;
    }

    protected void stop() {
        running = false;
        if (screenReceiver != null)
            unregisterReceiver();
    }
}
