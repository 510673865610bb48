/*
 * Plays short audio files through one lazily built SoundPool, keyed by file path. playSound either
 * uses a sound already loaded or starts loading the path. While a load is pending, the newest
 * options and callbacks are stored under the sound id, and onLoadComplete later plays or stops the
 * sound with them. Once a sound is loaded, later requests go straight to playSoundImp, which stops
 * other streams unless told to keep them, then plays or stops and reports the outcome to the
 * callbacks. Every public method except the constructor is synchronized on the instance, and
 * release tears the pool down so the next playSound builds a new one.
 */
package com.heytap.widgetengine.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;
import android.util.SparseArray;

import com.heytap.widgetengine.util.WeLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SoundManager implements SoundPool.OnLoadCompleteListener {
    private AudioManager audioManager;
    private SoundPool soundPool;
    /**
     * Set as soon as construction is attempted, so a failed SoundPool construction leaves
     * soundPool null until release clears the flag.
     */
    private boolean soundPoolReady;
    /**
     * Options of sounds loaded with status -1. They are written on load and dropped when the same
     * path is requested again, unloaded or released.
     */
    private SparseArray<SoundOptions> pendingOptions = new SparseArray();
    /**
     * Holds an entry only while a sound's load is in flight; onLoadComplete removes it, which is
     * how playSound tells a loading sound from a loaded one.
     */
    private SparseArray<SoundOptions> optionsById = new SparseArray();
    /**
     * Callbacks waiting for a load to finish, per sound id, keyed by PlayCallback.getKey so
     * callbacks with equal keys replace each other.
     */
    private SparseArray<HashMap<String, SoundManager.PlayCallback>> callbacksById = new SparseArray();
    /**
     * Streams this manager started, keyed by the stream id from SoundPool.play, together with the
     * options used to start them.
     */
    private SparseArray<SoundOptions> playingById = new SparseArray();
    /**
     * Maps a file path to its sound id from SoundPool.load; an entry means the load was accepted,
     * whether or not it has finished.
     */
    private HashMap<String, Integer> soundIdByName = new HashMap();
    /**
     * Options of the most recent accepted load; playSoundImp falls back to them when it is called
     * without options.
     */
    private SoundOptions lastOptions;

    /**
     * Creates the pool with room for 8 simultaneous streams on the music stream and registers this
     * object for load-complete events.
     */
    private synchronized void initSoundPool() {
        if (!this.soundPoolReady) {
            try {
                this.soundPoolReady = true;
                this.soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 100);
                this.soundPool.setOnLoadCompleteListener(this);
            } catch (Exception e) {
                WeLog.error("SoundManager", "SoundManager init error : " + e.getMessage());
            }
        }

    }

    /**
     * Linear scan that returns the stream id of the first playing stream whose options name the
     * same path, or -1 when none matches.
     */
    private int findPlayingStreamId(String sound) {
        int size = this.playingById.size();
        for (int i = 0; i < size; ++i) {
            SoundOptions options = this.playingById.valueAt(i);
            if (TextUtils.equals(options.sound, sound)) {
                return this.playingById.keyAt(i);
            }
        }

        return -1;
    }

    /**
     * Expects an already loaded sound id. Status -1 means load only, so nothing is played or
     * reported; with no options and no lastOptions it also does nothing.
     */
    private synchronized void playSoundImp(int soundId, SoundOptions options, Collection<SoundManager.PlayCallback> callbacks) {
        if (this.soundPool != null) {
            if (options == null) {
                options = this.lastOptions;
            }

            if (options == null || options.status == -1) {
                return;
            }

            try {
                // Unless keepCurrent is set, every stream this manager started is stopped first,
                // so a plain request leaves only its own sound playing.
                if (!options.keepCurrent && this.playingById.size() != 0) {
                    int size = this.playingById.size();
                    for (int i = 0; i < size; ++i) {
                        this.soundPool.stop(this.playingById.keyAt(i));
                    }

                    this.playingById.clear();
                }

                // status 0 stops the sound, any other status plays it
                if (options.status == 0) {
                    // Stops only the first matching stream; callbacks receive 0 even when no
                    // matching stream was found.
                    int streamId = this.findPlayingStreamId(options.sound);
                    if (streamId != -1) {
                        this.soundPool.stop(streamId);
                        this.playingById.remove(streamId);
                    }

                    if (callbacks != null && callbacks.size() > 0) {
                        Iterator<SoundManager.PlayCallback> iterator = callbacks.iterator();

                        while (iterator.hasNext()) {
                            SoundManager.PlayCallback callback = iterator.next();
                            if (callback != null) {
                                callback.onResult(0);
                            }
                        }
                    }
                } else {
                    // Uses the same volume on both channels, priority 1 and rate 1.0; a loop value
                    // of -1 repeats until stopped and 0 plays once. Callbacks then receive 1.
                    int streamId = this.soundPool.play(soundId, options.volume, options.volume, 1, options.loop ? -1 : 0, 1.0F);
                    this.playingById.put(streamId, options);
                    if (callbacks != null && callbacks.size() > 0) {
                        Iterator<SoundManager.PlayCallback> iterator = callbacks.iterator();

                        while (iterator.hasNext()) {
                            SoundManager.PlayCallback callback = iterator.next();
                            if (callback != null) {
                                callback.onResult(1);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WeLog.error("SoundManager", "playSoundImp error : " + e.getMessage());
            }

        }
    }

    /**
     * Ignores a null id or callback and creates the per-id map on first use.
     */
    private void registerCallback(Integer soundId, SoundManager.PlayCallback callback) {
        if (soundId != null && callback != null) {
            String key = callback.getKey();
            HashMap callbacks = this.callbacksById.get(soundId);
            if (callbacks != null) {
                callbacks.put(key, callback);
            } else {
                callbacks = new HashMap();
                callbacks.put(key, callback);
                this.callbacksById.put(soundId, callbacks);
            }

        }
    }

    /**
     * Requests with null options or an empty path are ignored, and the pool is built on first use.
     */
    public synchronized void playSound(SoundOptions options, SoundManager.PlayCallback callback) {
        if (options != null && !TextUtils.isEmpty(options.sound)) {
            if (!this.soundPoolReady) {
                this.initSoundPool();
            }

            try {
                if (this.soundPool != null) {
                    WeLog.debug("SoundManager", "playSound options = " + options);
                    Integer soundId = this.soundIdByName.get(options.sound);
                    // For a known path, any stored load-only options are discarded. If the load
                    // has finished, the sound plays now; if it is still loading, the options are
                    // replaced and the callback added so onLoadComplete uses the newest request. A
                    // status -1 request during loading is dropped.
                    if (soundId != null) {
                        this.pendingOptions.remove(soundId);
                        SoundOptions loadingOptions = this.optionsById.get(soundId);
                        if (loadingOptions == null) {
                            List<SoundManager.PlayCallback> callbacks = null;
                            if (callback != null) {
                                callbacks = new ArrayList<>();
                                callbacks.add(callback);
                            }

                            this.playSoundImp(soundId, options, callbacks);
                        } else if (options.status != -1) {
                            this.optionsById.put(soundId, options);
                            this.registerCallback(soundId, callback);
                        }

                        return;
                    }

                    // First request for this path: it loads with priority 1, and only a positive
                    // id counts as accepted. Playback happens later in onLoadComplete.
                    int loadedId = this.soundPool.load(options.sound, 1);
                    soundId = loadedId;
                    if (loadedId > 0) {
                        this.lastOptions = options;
                        // For a load-only request, the options are also kept here; onLoadComplete
                        // still sees status -1 and skips playback.
                        if (options.status == -1) {
                            this.pendingOptions.put(loadedId, options);
                        }

                        this.soundIdByName.put(options.sound, soundId);
                        this.optionsById.put(loadedId, options);
                        this.registerCallback(soundId, callback);
                    } else {
                        WeLog.error("SoundManager", "playSound: " + options.sound + " load fail! soundId is " + soundId);
                    }
                }
            } catch (Exception e) {
                WeLog.error("SoundManager", "playSound error : " + e.getMessage());
            }

        }
    }

    /**
     * Only looping streams are stopped explicitly before SoundPool.release frees the pool. All
     * maps are cleared and the listener is detached, and clearing soundPoolReady lets the next
     * playSound create a fresh pool.
     */
    public synchronized void release() {
        if (this.soundPoolReady) {
            if (this.soundPool != null) {
                try {
                    int size = this.playingById.size();
                    for (int i = 0; i < size; ++i) {
                        SoundOptions options = this.playingById.valueAt(i);
                        if (options.loop) {
                            this.soundPool.stop(this.playingById.keyAt(i));
                        }
                    }

                    this.pendingOptions.clear();
                    this.optionsById.clear();
                    this.callbacksById.clear();
                    this.playingById.clear();
                    this.soundIdByName.clear();
                    this.soundPool.setOnLoadCompleteListener(null);
                    this.soundPool.release();
                    this.soundPool = null;
                } catch (Exception e) {
                    WeLog.error("SoundManager", "release error : " + e.getMessage());
                }
            }

            this.soundPoolReady = false;
        }

    }

    /**
     * Stops every tracked stream and forgets them; loaded sounds stay loaded, so later plays need
     * no reload.
     */
    public synchronized void stopAll() {
        if (this.soundPoolReady && this.soundPool != null) {
            try {
                for (int i = 0; i < this.playingById.size(); ++i) {
                    this.soundPool.stop(this.playingById.keyAt(i));
                }

                this.playingById.clear();
            } catch (Exception e) {
                WeLog.error("SoundManager", "stop error : " + e.getMessage());
            }

        }
    }

    /**
     * Matches by path prefix: for example, prefix "a/" stops and unloads "a/click.ogg" but not
     * "b/a/x.ogg".
     */
    public synchronized void stopByPrefix(String prefix) {
        if (this.soundPoolReady && !TextUtils.isEmpty(prefix)) {
            if (this.soundPool != null) {
                for (int i = 0; i < this.playingById.size(); ++i) {
                    SoundOptions options = this.playingById.valueAt(i);
                    if (options.sound.startsWith(prefix)) {
                        this.soundPool.stop(this.playingById.keyAt(i));
                        // removeAt shifts later entries down, so i is stepped back to examine the
                        // entry that now sits at i.
                        this.playingById.removeAt(i);
                        i--;
                    }
                }

                // Unloads every loaded sound under the prefix and drops its pending options and
                // callbacks; Iterator.remove keeps the map iteration valid while entries are
                // removed.
                Iterator<Map.Entry<String, Integer>> iterator = this.soundIdByName.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    String name = entry.getKey();
                    if (name != null && name.startsWith(prefix)) {
                        Integer soundId = entry.getValue();
                        if (soundId != null) {
                            this.soundPool.unload(soundId.intValue());
                            iterator.remove();
                            this.optionsById.remove(soundId);
                            this.pendingOptions.remove(soundId);
                            this.callbacksById.remove(soundId);
                        }
                    }
                }

                // Clears the fallback options if they point at an unloaded path, so playSoundImp
                // cannot reuse them.
                SoundOptions last = this.lastOptions;
                if (last != null) {
                    String lastSound = last.sound;
                    if (lastSound != null && lastSound.startsWith(prefix)) {
                        this.lastOptions = null;
                    }
                }
            }

        }
    }

    /**
     * Only fetches the AudioManager; the pool itself is created on the first playSound.
     */
    public SoundManager(Context context) {
        this.audioManager = (AudioManager) context.getSystemService("audio");
    }

    /**
     * Status 0 means the load succeeded, and the stored options (or lastOptions if none) and
     * waiting callbacks are handed to playSoundImp. On failure callbacks hear nothing. In both
     * cases the id's callbacks and options are dropped, which marks the load as finished.
     */
    @Override
    public synchronized void onLoadComplete(SoundPool pool, int soundId, int status) {
        Collection callbacks = null;
        HashMap callbackMap = this.callbacksById.get(soundId);
        if (status == 0) {
            if (callbackMap != null) {
                callbacks = callbackMap.values();
            }

            this.playSoundImp(soundId, this.optionsById.get(soundId), callbacks);
        } else {
            WeLog.error("SoundManager", "onLoadComplete:  id " + soundId + " load fail! status is " + status);
        }

        this.callbacksById.remove(soundId);
        this.optionsById.remove(soundId);
    }

    /**
     * Request parameters. status defaults to 1 (play); 0 stops the named sound and -1 only loads
     * it.
     */
    public static class SoundOptions {
        public String sound;
        public boolean keepCurrent;
        public boolean loop;
        public int status = 1;
        public float volume;

        public SoundOptions(String sound, boolean keepCurrent, boolean loop, float volume, int status) {
            this(keepCurrent, loop, volume);
            this.status = status;
            this.sound = sound;
        }

        /**
         * For example, 1.5 is stored as 1.0 and -0.2 as 0.0; this constructor leaves sound null
         * and status at 1.
         */
        public SoundOptions(boolean keepCurrent, boolean loop, float volume) {
            this.keepCurrent = keepCurrent;
            this.loop = loop;
            // clamp the volume to [0, 1]
            if (volume < 0.0F) {
                this.volume = 0.0F;
            } else if (volume > 1.0F) {
                this.volume = 1.0F;
            } else {
                this.volume = volume;
            }
        }

        @Override
        public String toString() {
            return "SoundOptions{sound='" + this.sound + '\'' + ", keepCur=" + this.keepCurrent + ", loop=" + this.loop + ", status=" + this.status + ", volume=" + this.volume + '}';
        }
    }

    /**
     * onResult receives 1 after a play and 0 after a stop. getKey identifies the callback, so
     * re-registering the same key for a loading sound replaces the earlier callback.
     */
    public interface PlayCallback {
        void onResult(int result);

        String getKey();
    }
}
