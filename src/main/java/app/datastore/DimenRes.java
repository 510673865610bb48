package app.datastore;

/** Dimension ids the widget editor names in code (plain holder of R ids). */
public final class DimenRes {
    public static final int grid_item_margin = R.dimen.wed_grid_item_margin;

    private DimenRes() {
    }
}
