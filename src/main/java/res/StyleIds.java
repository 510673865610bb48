package res;

/** Styles the widget editor's screens name in code (plain holder of R ids). */
public final class StyleIds {
    public static final int blueTheme = R.style.WedBlueTheme;

    private StyleIds() {
    }
}
