/*
 * Maps the names the engine's code uses for layouts to R.layout ids. Several names share one
 * layout, so there are more fields than distinct layouts, and changing a shared layout changes
 * what every one of its names inflates.
 */
package app.datastore;

/** Layout ids the widget engine names in code (plain holder of R ids). */
public final class LayoutIds {
    public static final int errorStateLayout = R.layout.we_error_state;
    /**
     * One error cell layout per size name with cellDefault for the rest; the widget layouts from
     * widgetW2H2Layout on follow the same size names.
     */
    public static final int cellW2H2 = R.layout.we_error_cell_w2h2;
    public static final int cellW4H1 = R.layout.we_error_cell_w4h1;
    public static final int cellW4H2 = R.layout.we_error_cell_w4h2;
    public static final int cellDefault = R.layout.we_error_cell_default;
    /**
     * The group and the clipping group are two separate layouts.
     */
    public static final int groupLayout = R.layout.we_group;
    public static final int clipGroupLayout = R.layout.we_clip_group;
    public static final int widgetW2H2Layout = R.layout.we_widget_w2h2;
    public static final int widgetW4H1Layout = R.layout.we_widget_w4h1;
    public static final int widgetW4H2Layout = R.layout.we_widget_w4h2;
    public static final int widgetDefaultLayout = R.layout.we_widget_default;
    /**
     * imageLayout is the plain image layout; sourceImageItem and fullscreen_image_item below point
     * at it too.
     */
    public static final int imageLayout = R.layout.we_image;
    /**
     * Each scale type has two names: CENTER and we_scale_type_center both read we_image_center,
     * and likewise for center crop, fit center and fit x y.
     */
    public static final int CENTER = R.layout.we_image_center;
    public static final int CENTER_CROP = R.layout.we_image_center_crop;
    public static final int FIT_CENTER = R.layout.we_image_fit_center;
    public static final int FIT_XY = R.layout.we_image_fit_x_y;
    public static final int we_scale_type_center = R.layout.we_image_center;
    public static final int we_scale_type_centerCrop = R.layout.we_image_center_crop;
    public static final int we_scale_type_fitCenter = R.layout.we_image_fit_center;
    public static final int we_scale_type_fitXY = R.layout.we_image_fit_x_y;
    /**
     * TEXT, TEXT_REGULAR and textElement are one layout, we_text; only TEXT_BOLD uses the bold
     * one.
     */
    public static final int TEXT = R.layout.we_text;
    public static final int TEXT_REGULAR = R.layout.we_text;
    public static final int TEXT_BOLD = R.layout.we_text_bold;
    public static final int textElement = R.layout.we_text;
    /**
     * button and buttonAlt, like checkBox and checkBoxAlt, are two names for one layout each.
     */
    public static final int button = R.layout.we_button;
    public static final int buttonAlt = R.layout.we_button;
    public static final int checkBox = R.layout.we_check_box;
    public static final int checkBoxAlt = R.layout.we_check_box;
    public static final int chronometer = R.layout.we_chronometer;
    public static final int analog_clock = R.layout.we_analog_clock;
    public static final int textClockBold = R.layout.we_text_clock_bold;
    public static final int textClockPlain = R.layout.we_text_clock;
    /**
     * viewFlipper, VIEW_FLIPPER and sourceImageGroup all read we_view_flipper, so a source image
     * group inflates as a view flipper and its items as the plain image layout.
     */
    public static final int viewFlipper = R.layout.we_view_flipper;
    public static final int VIEW_FLIPPER = R.layout.we_view_flipper;
    public static final int sourceImageGroup = R.layout.we_view_flipper;
    public static final int sourceImageItem = R.layout.we_image;
    public static final int fullscreen_image_item = R.layout.we_image;
    /**
     * From here on the ids are the editor's wed_ layouts, apart from itemPhotoPreview and
     * itemPhotoTab.
     */
    public static final int widget_image_item = R.layout.wed_widget_image_item;
    public static final int widget_select_content = R.layout.wed_widget_select_content;
    public static final int activityCrop = R.layout.wed_activity_crop;
    public static final int fragmentCrop = R.layout.wed_fragment_crop;
    public static final int input_selector_card = R.layout.wed_input_selector_card;
    public static final int input_selector_value = R.layout.wed_input_selector_value;
    public static final int item_grid_image = R.layout.wed_item_grid_image;
    public static final int item_grid_add = R.layout.wed_item_grid_add;

    /**
     * Layouts of the editor's input rows and of the image grid with its normal and wide cells.
     */
    public static final int input_text_item = R.layout.wed_input_text_item;
    public static final int item_input_date = R.layout.wed_item_input_date;
    public static final int layout_date = R.layout.wed_layout_date;
    public static final int item_input_row = R.layout.wed_item_input_row;
    public static final int item_section_seek_bar = R.layout.wed_item_section_seek_bar;
    public static final int layout_image_grid = R.layout.wed_layout_image_grid;
    public static final int layout_image_cell = R.layout.wed_layout_image_cell;
    public static final int layout_image_cell_wide = R.layout.wed_layout_image_cell_wide;
    /**
     * The two photo layouts keep resource names without the wed_ prefix.
     */
    public static final int itemPhotoPreview = R.layout.item_photo_preview;
    public static final int itemPhotoTab = R.layout.item_photo_tab;
    public static final int ITEM_PREVIEW = R.layout.wed_item_preview;

    /**
     * The private constructor keeps the holder from being instantiated.
     */
    private LayoutIds() {
    }
}
