/*
 * Persists widget statistics in a key-value store named "statistics", through BaseDataRepository.
 * It keeps a JSON-encoded UserWidgetTrack under "wk" and the last on-display time under
 * "on_display_time". One lazily created instance is shared through getInstance, using
 * double-checked locking on a volatile field. Writes and JSON parsing catch and log their
 * exceptions instead of throwing. recordWidgetTrack and resetUserWidgetTrack each read the whole
 * track, change it and write all of it back.
 */
package statistics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.datastore.BaseDataRepository;
import app.datastore.DataStoreManager;

import com.heytap.widgetengine.util.WeLog;

import java.util.LinkedList;
import java.util.Objects;

public class StatisticsRepository extends BaseDataRepository {

    private static final String TAG = "StatisticsDataRepository";

    private static final String KEY_WK = "wk";//保存用户小部件追踪数据

    private static final String KEY_ON_DISPLAY_TIME = "on_display_time";//主界面展示时间

    /**
     * Linear scan that returns the first item whose themeId and cardName both match, with nulls
     * compared by Objects.equals. A null list gives null, the same as no match.
     */
    @Nullable
    private static TrackItem findTrack(@Nullable LinkedList<TrackItem> tracks, String themeId,
            String cardName) {
        if (tracks == null) {
            return null;
        }
        for (TrackItem item : tracks) {
            if (Objects.equals(themeId, item.getThemeId()) && Objects.equals(cardName, item.getCardName())) {
                return item;
            }
        }
        return null;
    }

    @Nullable
    private static volatile StatisticsRepository instance;

    /**
     * Only the context of the first call is used to open the store; contexts passed later are
     * ignored. Copying the field into a local avoids a second volatile read on the fast path.
     */
    public static StatisticsRepository getInstance(@NonNull Context context) {
        StatisticsRepository result = instance;
        if (result == null) {
            synchronized(StatisticsRepository.class) {
                result = instance;
                if (result == null) {
                    instance = result = new StatisticsRepository(context);
                }
            }
        }
        return result;
    }

    private StatisticsRepository(Context context) {
        super(DataStoreManager.INSTANCE.getStore(context, "statistics"));
    }

    /**
     * Serializes the whole track and writes it with a timeout of 500. A serialization or store
     * failure is only logged, so that update is lost.
     */
    private void saveUserWidgetTrack(UserWidgetTrack track) {
        try {
            putStringTimeout(KEY_WK, UserWidgetTrack.toJson(track), 500);
        } catch (Exception e) {
            WeLog.error(TAG, "putUserWidgetTrack error! " + e.getMessage());
        }
    }

    /**
     * Returns 0 when the key is missing or the read throws, and callers treat 0 as "never
     * displayed".
     */
    public long getDisplayTime() {
        long result = 0L;
        try {
            result = getLong(KEY_ON_DISPLAY_TIME, 0L);
        } catch (Exception e) {
            WeLog.error(TAG, "getDisplayTime error! " + e.getMessage());
        }
        return result;
    }

    /**
     * A missing key defaults to "{}", which fromJson turns into a track for today with count 0 and
     * no items. Unparsable JSON also ends in a fresh track, so the result is never null.
     */
    public UserWidgetTrack getUserWidgetTrack() {
        UserWidgetTrack track = null;
        String jsonStr = getStringOrDefault(KEY_WK, "{}");
        WeLog.debug(TAG, "jsonStr = " + jsonStr);
        try {
            track = UserWidgetTrack.fromJson(jsonStr);
        } catch (Exception e) {
            WeLog.error(TAG, "getUserWidgetTrack error! " + e.getMessage());
        }
        if (track == null) {
            track = new UserWidgetTrack();
        }
        return track;
    }

    public void updateDisplayTime(long time) {
        try {
            putDoubleTimeout(KEY_ON_DISPLAY_TIME, (double) time, 500);
        } catch (Exception e) {
            WeLog.error(TAG, "updateDisplayTime error! " + e.getMessage());
        }
    }

    /**
     * A theme/card pair not yet stored is appended with count 1, whatever the stored date. A
     * stored pair on an older date replaces the whole track with today's track holding only this
     * pair, and the track count starts again at 0. For example, yesterday's track with A=5 and B=2
     * becomes today's track with A=1 and no B.
     */
    public void recordWidgetTrack(String themeId, String widgetName) {
        UserWidgetTrack track = getUserWidgetTrack();
        TrackItem existing = findTrack(track.getTracks(), themeId, widgetName);
        if (existing == null) {
            track.getTracks().add(new TrackItem(themeId, widgetName, 1));
        } else {
            if (!Objects.equals(track.getDate(), UserWidgetTrack.today())) {
                LinkedList<TrackItem> items = new LinkedList<>();
                items.add(new TrackItem(themeId, widgetName, 1));
                saveUserWidgetTrack(new UserWidgetTrack(UserWidgetTrack.today(), 0, items));
                return;
            }
            existing.setCount(existing.getCount() + 1);
        }
        saveUserWidgetTrack(track);
    }

    /**
     * On the same day this increments the track's own counter and keeps the items. On any other
     * day it starts a fresh track for today at count 0, which drops every item.
     */
    public void resetUserWidgetTrack() {
        UserWidgetTrack track = getUserWidgetTrack();
        if (Objects.equals(track.getDate(), UserWidgetTrack.today())) {
            track.setCount(track.getCount() + 1);
        } else {
            track = new UserWidgetTrack();
        }
        saveUserWidgetTrack(track);
    }
}
