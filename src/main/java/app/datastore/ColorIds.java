package app.datastore;

/** Colour ids the widget editor names in code (plain holder of R ids). */
public final class ColorIds {
    public static final int panel_color = R.color.wed_panel;
    public static final int statusBar = R.color.wed_status_bar;

    public static final int tabStrokeNormal = R.color.photo_tab_stroke_normal;
    public static final int tabStrokeSelected = R.color.photo_tab_stroke_selected;

    private ColorIds() {
    }
}
