package app.datastore;

/** Colour ids the widget editor names in code (plain holder of R ids). */
public final class ColorIds {
    public static final int panel_color = R.color.wed_panel;
    public static final int statusBar = R.color.wed_status_bar;

    private ColorIds() {
    }
}
