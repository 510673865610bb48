package app.datastore;

/** Dimension ids the widget editor names in code (plain holder of R ids). */
public final class DimenRes {
    public static final int grid_item_margin = R.dimen.wed_grid_item_margin;
    public static final int panel_height = R.dimen.wed_panel_height;
    public static final int panel_margin = R.dimen.wed_panel_margin;
    public static final int goods_image_padding = R.dimen.wed_goods_image_padding;
    public static final int page_margin = R.dimen.wed_page_margin;
    public static final int side_padding = R.dimen.wed_side_padding;
    public static final int item_spacing = R.dimen.wed_item_spacing;

    private DimenRes() {
    }
}
