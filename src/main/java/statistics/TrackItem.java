/*
 * Holds one widget statistics record. Its two uses are identity details for error reports (theme
 * id, uuid, type, cell size) and a counted theme/card pair for daily usage tracking. Each
 * constructor fills one group of fields and blanks the other.
 */
package statistics;

import com.heytap.widgetengine.WidgetData;

/**
 * 小部件数据记录对象
 */
public class TrackItem {
    private final String themeId; //主题ID
    private final String uuid; //小部件的UUID
    private final int type; //小部件的type
    private final String cellSize; //小部件的cellSize

    private final String cardName; //小部件的名字
    /**
     * The only mutable field; StatisticsRepository increments it for each recorded use.
     */
    private int count; //小部件的记录次数

    /**
     * Returns null for null data. The widget's resId becomes themeId, cardName is left "" and
     * count 0.
     */
    public static TrackItem fromWidget(WidgetData data) {
        if (data == null) {
            return null;
        }
        return new TrackItem(data.getResId(), data.getResUuid(),
                data.getResType(), data.getCellSize());
    }

    public String getCellSize() {
        return cellSize;
    }

    public String getThemeId() {
        return themeId;
    }

    public int getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public int getCount() {
        return count;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public TrackItem(String themeId, String uuid, int type, String cellSize) {
        this.themeId = themeId;
        this.uuid = uuid;
        this.type = type;
        this.cellSize = cellSize;
        this.cardName = "";
        this.count = 0;
    }

    /**
     * Used for usage counting and JSON restore; uuid, type and cellSize take the blank values "",
     * 0 and "".
     */
    public TrackItem(String themeId, String cardName, int count) {
        this.themeId = themeId;

        this.uuid = "";
        this.type = 0;
        this.cellSize = "";

        this.cardName = cardName;
        this.count = count;
    }
}
