package app.datastore;

/** Drawable ids the widget engine names in code (plain holder of R ids). */
public final class DrawableIds {
    public static final int l = R.drawable.we_notification_icon;

    private DrawableIds() {
    }
}
