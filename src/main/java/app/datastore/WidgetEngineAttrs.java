package app.datastore;

/** Styleable ids that ColorPickCircleView reads (plain holder of R ids). */
public final class WidgetEngineAttrs {
    public static final int[] circleView = R.styleable.ColorPickCircleView;
    public static final int circleViewFlag = R.styleable.ColorPickCircleView_circleViewFlag;
    public static final int circleViewColor = R.styleable.ColorPickCircleView_circleViewColor;

    private WidgetEngineAttrs() {
    }
}
