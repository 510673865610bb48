package app.datastore;

/** View ids the widget engine names in code (plain holder of R ids). */
public final class IdRes {
    public static final int rootId = R.id.we_root;
    public static final int rootLayout = R.id.we_error_root;
    public static final int contentContainer = R.id.we_error_content;
    public static final int textCenter = R.id.we_error_text;
    public static final int descCenter = R.id.we_error_desc;
    public static final int descBottom = R.id.we_error_action;
    public static final int cancel = R.id.wed_menu_cancel;
    public static final int confirm = R.id.wed_menu_confirm;
    public static final int back = R.id.wed_menu_back;
    public static final int appBarLayout = R.id.wed_crop_app_bar;
    public static final int toolbar = R.id.wed_crop_toolbar;
    public static final int fragmentContainer = R.id.wed_crop_container;
    public static final int cropView = R.id.wed_crop_view;
    public static final int cancelButton = R.id.wed_crop_cancel;
    public static final int confirmButton = R.id.wed_crop_confirm;
    public static final int row_header = R.id.row_header;
    public static final int card_view = R.id.card_view;
    public static final int key_name = R.id.key_name;
    public static final int tv_value = R.id.tv_value;
    public static final int image = R.id.wed_grid_image;
    public static final int delete = R.id.wed_grid_delete;
    public static final int tag_type = R.id.wed_tag_type;
    public static final int tag_position = R.id.wed_tag_position;
    public static final int tag_path = R.id.wed_tag_path;

    public static final int E = R.id.fragmentContainer;
    public static final int photoImage = R.id.photo_image;
    public static final int tabCard = R.id.photo_tab_card;
    public static final int tabImage = R.id.photo_tab_image;

    private IdRes() {
    }
}
