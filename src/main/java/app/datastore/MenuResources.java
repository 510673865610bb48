package app.datastore;

/** Menu ids the widget editor names in code (plain holder of R ids). */
public final class MenuResources {
    public static final int input_panel = R.menu.wed_input_panel;
    public static final int action_panel = R.menu.wed_action_panel;
    public static final int action_panel_case = R.menu.wed_action_panel_case;
    public static final int widget_select_panel = R.menu.wed_widget_select_panel;

    private MenuResources() {
    }
}
