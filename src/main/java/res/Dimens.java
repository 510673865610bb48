package res;

/** Dimensions the widget editor names in code (plain holder of R ids). */
public final class Dimens {
    public static final int panelMaxHeight = R.dimen.coui_panel_max_height;

    private Dimens() {
    }
}
