/*
 * Names the string ids of the widget engine: notification text, error-state messages with their
 * action labels, permission texts, editor labels and photo picker messages. Each field holds an
 * R.string id; the text is looked up through a Context at run time, so it follows the device
 * locale.
 */
package app.datastore;

/** String ids the widget engine names in code (plain holder of R ids). */
public final class ResString {
    /**
     * Title and text of the engine's notification.
     */
    public static final int notificationText = R.string.we_notification_text;
    public static final int notificationTitle = R.string.we_notification_title;
    /**
     * Load fail and expired each come as a message and an action label; the themestore strings
     * have one action label, errorStateGotoThemestoreAction.
     */
    public static final int errorStateLoadFail = R.string.we_error_load_fail;
    public static final int errorStateLoadFailAction = R.string.we_error_load_fail_action;
    public static final int errorStateExpired = R.string.we_error_expired;
    public static final int errorStateExpiredAction = R.string.we_error_expired_action;
    public static final int errorStateGotoThemestore = R.string.we_error_goto_themestore;
    public static final int errorStateGotoThemestoreAdd = R.string.we_error_goto_themestore_add;
    public static final int errorStateReAddWidget = R.string.we_error_readd_widget;
    public static final int errorStateGotoThemestoreAction = R.string.we_error_goto_themestore_action;
    public static final int errorStateThemestoreUpdate = R.string.we_error_themestore_update;
    public static final int errorStateThemestoreUninstall = R.string.we_error_themestore_uninstall;
    public static final int errorStateThemestoreReinstall = R.string.we_error_themestore_reinstall;
    /**
     * widgetengine_widget_card keeps its long field name but reads R.string.we_widget_card.
     */
    public static final int widgetengine_widget_card = R.string.we_widget_card;
    /**
     * Dialog messages and titles have a weather entry, but descriptions and names have none, so a
     * lookup of a description or name by permission kind has no field for weather.
     */
    public static final int perm_desc_calendar = R.string.we_perm_desc_calendar;
    public static final int perm_desc_call_log = R.string.we_perm_desc_call_log;
    public static final int perm_desc_location = R.string.we_perm_desc_location;
    public static final int perm_desc_sms = R.string.we_perm_desc_sms;
    public static final int perm_desc_usage_stats = R.string.we_perm_desc_usage_stats;
    public static final int perm_dialog_message_calendar = R.string.we_perm_dialog_message_calendar;
    public static final int perm_dialog_message_call_log = R.string.we_perm_dialog_message_call_log;
    public static final int perm_dialog_message_location = R.string.we_perm_dialog_message_location;
    public static final int perm_dialog_message_sms = R.string.we_perm_dialog_message_sms;
    public static final int perm_dialog_message_usage_stats = R.string.we_perm_dialog_message_usage_stats;
    public static final int perm_dialog_message_weather = R.string.we_perm_dialog_message_weather;
    /**
     * perm_dialog_negative and perm_dialog_positive are one pair of button labels, not one per
     * permission.
     */
    public static final int perm_dialog_negative = R.string.we_perm_dialog_negative;
    public static final int perm_dialog_positive = R.string.we_perm_dialog_positive;
    public static final int perm_dialog_title_calendar = R.string.we_perm_dialog_title_calendar;
    public static final int perm_dialog_title_call_log = R.string.we_perm_dialog_title_call_log;
    public static final int perm_dialog_title_location = R.string.we_perm_dialog_title_location;
    public static final int perm_dialog_title_sms = R.string.we_perm_dialog_title_sms;
    public static final int perm_dialog_title_usage_stats = R.string.we_perm_dialog_title_usage_stats;
    public static final int perm_dialog_title_weather = R.string.we_perm_dialog_title_weather;
    public static final int perm_name_calendar = R.string.we_perm_name_calendar;
    public static final int perm_name_call_log = R.string.we_perm_name_call_log;
    public static final int perm_name_location = R.string.we_perm_name_location;
    public static final int perm_name_sms = R.string.we_perm_name_sms;
    public static final int perm_name_usage_stats = R.string.we_perm_name_usage_stats;

    /**
     * Labels of the editor's panels and buttons.
     */
    public static final int input_panel_title = R.string.wed_input_panel_title;
    public static final int action_panel_title = R.string.wed_action_panel_title;
    public static final int add = R.string.wed_add;
    public static final int done = R.string.wed_done;
    public static final int replace = R.string.wed_replace;
    /**
     * These fields don't follow their resource names: actionButtonText reads wed_action_ok,
     * secondaryActionButtonText wed_action_retry and negativeButtonText wed_action_later.
     */
    public static final int actionButtonText = R.string.wed_action_ok;
    public static final int secondaryActionButtonText = R.string.wed_action_retry;
    public static final int negativeButtonText = R.string.wed_action_later;
    public static final int select_url_empty = R.string.wed_select_url_empty;
    public static final int default_input_title = R.string.wed_default_input_title;
    public static final int selected_count = R.string.wed_selected_count;

    /**
     * Photo picker strings; toast_image_removed and the two image_save fields read photo_removed,
     * photo_save_failed and photo_save_success.
     */
    public static final int photoTitle = R.string.photo_title;
    public static final int photoCount = R.string.photo_count;
    public static final int photoChoose = R.string.photo_choose;
    public static final int photoTooMany = R.string.photo_too_many;
    public static final int toast_image_removed = R.string.photo_removed;
    public static final int image_save_failed = R.string.photo_save_failed;
    public static final int image_save_success = R.string.photo_save_success;

    /**
     * The private constructor keeps the holder from being instantiated.
     */
    private ResString() {
    }
}
