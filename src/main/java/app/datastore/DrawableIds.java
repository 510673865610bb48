/*
 * Names the widget engine's drawable ids. Each field is only the id; a Context or Resources turns
 * it into a Drawable when a view needs it.
 */
package app.datastore;

/** Drawable ids the widget engine names in code (plain holder of R ids). */
public final class DrawableIds {
    public static final int notificationIcon = R.drawable.we_notification_icon;
    public static final int panel_drawable = R.drawable.wed_panel_background;
    public static final int statusBarBackground = R.drawable.wed_status_bar;
    public static final int bg_cell_checked = R.drawable.wed_cell_checked;

    /**
     * Normal and selected backgrounds of a photo tab, one per state.
     */
    public static final int tabBackgroundNormal = R.drawable.photo_tab_normal;
    public static final int tabBackgroundSelected = R.drawable.photo_tab_selected;
    /**
     * One preview image per size name, with previewDefault for any other size.
     */
    public static final int previewW2H2 = R.drawable.wed_preview_w2h2;
    public static final int previewW4H1 = R.drawable.wed_preview_w4h1;
    public static final int previewW4H2 = R.drawable.wed_preview_w4h2;
    public static final int previewDefault = R.drawable.wed_preview_default;

    private DrawableIds() {
    }
}
