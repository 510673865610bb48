/*
 * Singleton that tracks whether any media-usage audio is playing and reports 1 (playing) or 0 (not
 * playing) to registered listeners. setContext registers an AudioManager playback callback, and
 * each change in the result records an elapsedRealtime timestamp. Each change then queues one
 * main-thread message per listener. A newly added listener is also queued at once, so it learns
 * the current state. The handler reads the fields only when the message runs, so a listener always
 * sees the latest state, not the state at posting time. onDestroy unregisters the callback and
 * clears listeners, queued messages and context, so setContext can register again; needDestroy2
 * reports true once no listeners remain.
 */
package app.provider2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.List;

import listener.AppStateListener;
import app.events.Logger2;

public class AudioPlaybackMonitor implements AppStateController {
    private static AudioPlaybackMonitor instance;
    private AudioManager audioManager;
    private HashSet<AppStateListener> listeners = new HashSet<>();
    private AudioManager.AudioPlaybackCallback playbackCallback = new AudioManager.AudioPlaybackCallback() {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            if (configs != null) {
                // No playback configurations at all is treated as stopped.
                if (configs.isEmpty()) {
                    Logger2.LogFacade.debug("DefaultAudio", "onPlaybackConfigChanged, list isEmpty");
                    AudioPlaybackMonitor.this.setPlayState(0);
                    return;
                }
                // The state is playing if any media config in the list is active.
                boolean anyMediaActive = false;
                for (AudioPlaybackConfiguration c : configs) {
                    AudioAttributes audioAttributes = c.getAudioAttributes();
                    Logger2.LogFacade.debug("DefaultAudio", "onPlaybackConfigChanged, audioAttributes: " + audioAttributes);
                    if (AudioPlaybackMonitor.this.isMediaUsage(audioAttributes)) {
                        boolean isConfigActive = c.isActive();
                        Logger2.LogFacade.debug("DefaultAudio", "checkAudioAttributes: " + audioAttributes + " isConfigActive: " + isConfigActive);
                        if (isConfigActive) {
                            anyMediaActive = true;
                        }
                    }
                }
                // Example: one inactive music config and one active notification config give 0,
                // because the notification is not media usage.
                AudioPlaybackMonitor.this.setPlayState(anyMediaActive ? 1 : 0);
            }
        }
    };
    private Context context;
    private Handler handler;
    /**
     * 0 means not playing and 1 means playing; -1 passed to setPlayState is ignored.
     */
    private int playState = 0;
    private long playStartTime;
    private long stopTime;

    private AudioPlaybackMonitor() {
    }

    /**
     * True only for USAGE_MEDIA whose content type is music, movie or unknown; speech or
     * sonification content does not count.
     */
    private boolean isMediaUsage(AudioAttributes audioAttributes) {
        if ((audioAttributes.getContentType() == AudioAttributes.CONTENT_TYPE_MUSIC || audioAttributes.getContentType() == AudioAttributes.CONTENT_TYPE_MOVIE || audioAttributes.getContentType() == AudioAttributes.CONTENT_TYPE_UNKNOWN) && audioAttributes.getUsage() == AudioAttributes.USAGE_MEDIA) {
            return true;
        }
        return false;
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized AudioPlaybackMonitor getInstance() {
        if (instance == null) {
            instance = new AudioPlaybackMonitor();
        }
        return instance;
    }

    private synchronized void postNotify(AppStateListener listener) {
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    AudioPlaybackMonitor.this.notifyListener((AppStateListener) msg.obj);
                }
            };
        }
        // Using the listener as the message object removes duplicates: while a notification for
        // this listener is still queued, no second one is added. This loses nothing, because the
        // queued message reads the current state when it runs.
        if (!this.handler.hasMessages(0, listener)) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = listener;
            this.handler.sendMessage(msg);
        }
    }

    private synchronized void notifyListeners() {
        for (AppStateListener listener : this.listeners) {
            postNotify(listener);
        }
    }

    private synchronized void notifyListener(AppStateListener listener) {
        // A listener removed after its message was queued gets no callback.
        if (this.listeners.contains(listener)) {
            listener.onPlayStateChanged(this.playState);
            // Each notification is onPlayStateChanged followed by exactly one of started or
            // stopped. A listener added before any playback gets state 0 and onPlayStopped(0),
            // because stopTime is still its default.
            if (this.playState == 1) {
                listener.onPlayStarted(this.playStartTime);
            } else {
                listener.onPlayStopped(this.stopTime);
            }
        }
    }

    private synchronized void setPlayState(int newState) {
        // Only real transitions update the timestamps and notify; repeating the same state does
        // nothing.
        if (newState != -1 && this.playState != newState) {
            this.playState = newState;
            if (newState == 1) {
                this.playStartTime = SystemClock.elapsedRealtime();
            } else {
                this.stopTime = SystemClock.elapsedRealtime();
            }
            notifyListeners();
        }
    }

    @Override
    public boolean needDestroy2() {
        try {
            Logger2.LogFacade.debug("DefaultAudio", "needDestroy() mIAudioSet.size= " + this.listeners.size());
        } catch (Exception e) {
        }
        if (this.listeners == null || this.listeners.size() <= 0) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized void removeListener(AppStateListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public synchronized void addListener(AppStateListener listener) {
        this.listeners.add(listener);
        postNotify(listener);
    }

    @Override
    public synchronized void setContext(Context context) {
        // Only the first call registers. Later calls are ignored until onDestroy clears context.
        if (this.context == null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.audioManager = (AudioManager) this.context.getSystemService("audio");
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, and the callback runs on that thread.
            this.audioManager.registerAudioPlaybackCallback(this.playbackCallback, new Handler());
        }
    }

    @Override
    public synchronized void onDestroy() {
        if (this.context != null) {
            if (this.audioManager != null) {
                this.audioManager.unregisterAudioPlaybackCallback(this.playbackCallback);
                this.audioManager = null;
            }
            this.listeners.clear();
            this.context = null;
            if (this.handler != null) {
                // Drops queued notifications; postNotify creates a new handler on the next use.
                this.handler.removeMessages(0);
                this.handler = null;
            }
        }
    }
}
