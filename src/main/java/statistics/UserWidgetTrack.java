/*
 * Daily record of widget use: a date string, a counter and a list of TrackItem theme/card counts,
 * stored as compact JSON. toJson writes the keys t, s and lt, with items under r, w and u.
 * fromJson reads the same keys and defaults missing ones to today, 0 and an empty list. Only
 * themeId, cardName and count of each item survive the round trip.
 */
package statistics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户小部件数据记录对象
 */
public class UserWidgetTrack {

    private int count; //记录次数

    private String date; //记录的日期

    @NonNull
    private LinkedList<TrackItem> tracks;

    /**
     * Local calendar date in yyyy-MM-dd form, using the device's default time zone. The result is
     * compared as a string to detect a new day.
     */
    @NonNull
    public static String today() {
        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(today);
    }

    /**
     * putOpt skips a null date, and an empty item list leaves out "lt" entirely; fromJson reads
     * either absence as its default.
     */
    public static String toJson(UserWidgetTrack track) throws JSONException {
        JSONObject jsonobject = new JSONObject();
        jsonobject.putOpt("t", track.date);
        jsonobject.putOpt("s", track.count);

        if (track.tracks != null && !track.tracks.isEmpty()) {
            JSONArray itemArray = new JSONArray();
            for (Object t: track.tracks) {
                TrackItem item = (TrackItem) t;
                JSONObject itemJson = new JSONObject();
                itemJson.putOpt("r", item.getThemeId());
                itemJson.putOpt("w", item.getCardName());
                itemJson.putOpt("u", item.getCount());
                itemArray.put(itemJson);
            }
            jsonobject.putOpt("lt", itemArray);
        }

        return jsonobject.toString();
    }

    /**
     * Malformed JSON or a non-object entry in "lt" throws JSONException. Missing item fields
     * become "" and 0 through optString and optInt.
     */
    public static UserWidgetTrack fromJson(String jsonstr) throws JSONException {
        JSONObject jObject = new JSONObject(jsonstr);
        String date = jObject.has("t") ? jObject.getString("t") : today();
        int count = jObject.has("s") ? jObject.getInt("s") : 0;
        LinkedList<TrackItem> tracks = new LinkedList<>();
        JSONArray itemArray = jObject.optJSONArray("lt");
        if (itemArray != null && itemArray.length() > 0) {
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject jsonObject = itemArray.getJSONObject(i);
                tracks.add(new TrackItem(jsonObject.optString("r"),
                        jsonObject.optString("w"), jsonObject.optInt("u")));
            }
        }

        return new UserWidgetTrack(date, count, tracks);
    }

    public int getCount() {
        return count;
    }

    /**
     * True once the counter has reached 1.
     */
    public Boolean isDisplayed() {
        return count >= 1;
    }

    public String getDate() {
        return date;
    }

    public LinkedList<TrackItem> getTracks() {
        return tracks;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * A null list is replaced with an empty one, so getTracks never returns null.
     */
    public UserWidgetTrack(String date, int count, @Nullable LinkedList<TrackItem> tracks) {
        this.date = date;
        this.count = count;
        this.tracks = tracks != null ? tracks : new LinkedList<>();
    }

    public UserWidgetTrack() {
        this.date = today();
        this.count = 0;
        this.tracks = new LinkedList<>();
    }
}
