/*
 * Gives the widget editor fixed names for its dimension resources. Each field holds an R.dimen id,
 * not a size: code turns it into pixels through the Resources of a Context, so the value follows
 * the device's density and configuration.
 */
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
    /**
     * The upper-case names are the preview's spacings and corner radii, each from large to small.
     */
    public static final int SPACING_LARGE = R.dimen.wed_preview_spacing_large;
    public static final int SPACING_MEDIUM = R.dimen.wed_preview_spacing_medium;
    public static final int SPACING_SMALL = R.dimen.wed_preview_spacing_small;
    public static final int CORNER_RADIUS = R.dimen.wed_preview_corner_radius;
    public static final int CORNER_RADIUS_SMALL = R.dimen.wed_preview_corner_radius_small;
    public static final int stack_side_padding = R.dimen.wed_stack_side_padding;
    public static final int stack_side_padding_large = R.dimen.wed_stack_side_padding_large;
    public static final int tablet_window_width = R.dimen.wed_tablet_window_width;

    /**
     * The private constructor keeps the holder from being instantiated; only its static ids are
     * read.
     */
    private DimenRes() {
    }
}
