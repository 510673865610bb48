/*
 * Holds the view ids that the widget engine and editor name in code: the error state, the menu,
 * the crop screen, the input rows, the image grid, the photo tabs and the preview card. Each value
 * is only an R.id int, so which view a look-up finds depends on the layout that was inflated.
 */
package app.datastore;

/** View ids the widget engine names in code (plain holder of R ids). */
public final class IdRes {
    /**
     * rootId is the engine's root; rootLayout through descBottom all read ids under the we_error
     * names.
     */
    public static final int rootId = R.id.we_root;
    public static final int rootLayout = R.id.we_error_root;
    public static final int contentContainer = R.id.we_error_content;
    public static final int textCenter = R.id.we_error_text;
    public static final int descCenter = R.id.we_error_desc;
    public static final int descBottom = R.id.we_error_action;
    /**
     * The menu's cancel and confirm are different ids from the crop screen's cancelButton and
     * confirmButton further down, so the two pairs are not interchangeable.
     */
    public static final int cancel = R.id.wed_menu_cancel;
    public static final int confirm = R.id.wed_menu_confirm;
    public static final int back = R.id.wed_menu_back;
    /**
     * Ids of the crop screen, from its app bar down to its two buttons.
     */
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
    /**
     * image and delete are the two ids under the wed_grid names; the three tag fields after them
     * read ids whose names differ from the field names.
     */
    public static final int image = R.id.wed_grid_image;
    public static final int delete = R.id.wed_grid_delete;
    public static final int tag_type = R.id.tag_item_type;
    public static final int tag_position = R.id.tag_pic_position;
    public static final int tag_path = R.id.tag_pic_path;

    /**
     * From here to tv_key_name_editing each field name is the resource name itself.
     */
    public static final int cellImage = R.id.cellImage;
    public static final int cellMark = R.id.cellMark;
    public static final int container = R.id.container;
    public static final int dateView = R.id.dateView;
    public static final int date_title = R.id.date_title;
    public static final int end_chip = R.id.end_chip;
    public static final int goods_delete = R.id.goods_delete;
    public static final int goods_empty_group = R.id.goods_empty_group;
    public static final int goods_image = R.id.goods_image;
    public static final int gridTitle = R.id.gridTitle;
    public static final int imageGrid = R.id.imageGrid;
    public static final int input_view = R.id.input_view;
    public static final int recycler_view = R.id.recycler_view;
    public static final int row_container = R.id.row_container;
    public static final int row_label = R.id.row_label;
    public static final int row_percent = R.id.row_percent;
    public static final int section_seek_bar = R.id.section_seek_bar;
    public static final int start_chip = R.id.start_chip;
    /**
     * titleView and title_view are two different ids; a view found by one is not found by the
     * other.
     */
    public static final int titleView = R.id.titleView;
    public static final int title_view = R.id.title_view;
    public static final int tv_edit = R.id.tv_edit;
    public static final int tv_exit_edit = R.id.tv_exit_edit;
    public static final int tv_key_name = R.id.tv_key_name;
    public static final int tv_key_name_editing = R.id.tv_key_name_editing;
    /**
     * photoFragmentContainer reads the id named fragmentContainer, and the photo fields after it
     * drop the resource names' prefixes.
     */
    public static final int photoFragmentContainer = R.id.fragmentContainer;
    public static final int photoImage = R.id.photo_image;
    public static final int tabCard = R.id.photo_tab_card;
    public static final int tabImage = R.id.photo_tab_image;
    public static final int title = R.id.wed_preview_title;
    public static final int subtitle = R.id.wed_preview_subtitle;
    public static final int spaceTop = R.id.wed_preview_space_top;
    public static final int spaceBottom = R.id.wed_preview_space_bottom;
    /**
     * cardView and page_content are the same id, so either name finds the same view.
     */
    public static final int cardView = R.id.wed_preview_card;
    public static final int page_content = R.id.wed_preview_card;
    public static final int page_caption = R.id.wed_preview_caption;

    /**
     * The private constructor keeps the holder from being instantiated.
     */
    private IdRes() {
    }
}
