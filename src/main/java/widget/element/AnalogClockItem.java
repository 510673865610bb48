/*
 * Renders an analog clock element whose dial and hand images come from source specs evaluated
 * against the data store. onTick reloads the dial bitmap, works out a scale, the view's pixel size
 * and its aligned offset, and publishes them as named data-store variables. createPreview and
 * updatePreview then apply that state to a live AnalogClock, while createRemoteView applies it
 * through RemoteViews. Hand bitmaps are loaded on every apply rather than in onTick. Both
 * rendering paths read the fields set by the last onTick, so before the first tick there is no
 * dial and the clock is not shown.
 */
package widget.element;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import app.datastore.LayoutIds;
import app.datastore.RenderContext;
import app.display2.DisplayScaler;
import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.RemoteViewsUtil;
import com.heytap.widgetengine.util.SizeSpec;
import com.heytap.widgetengine.util.WeLog;
import widget.fullscreen.DoubleVariable;
import widget.fullscreen.VariableBitmap;

import org.w3c.dom.Element;

public class AnalogClockItem extends ViewElement {
    /**
     * Set only by createPreview; updatePreview does nothing while it is null.
     */
    private AnalogClock previewView = null;

    private SizeSpec dialSource;
    private SizeSpec hourHandSource;
    private SizeSpec minuteHandSource;
    private SizeSpec secondHandSource;

    /**
     * One loader serves the dial and all three hands: each loadBitmap call renames it, so loads
     * run one after another and the loader ends up holding the path loaded last.
     */
    private VariableBitmap bitmapLoader;
    /**
     * Offset, view size and scale are computed in onTick, in pixels, and read by both rendering
     * paths; before any tick they stay 0, 0 and 1.
     */
    private float offsetX;
    private float offsetY;
    private float viewWidth;
    private float viewHeight;
    private float scale = 1.0f;
    private Bitmap dialBitmap;
    /**
     * Created only when the element has a name; every write in onTick is guarded by the same check
     * because these stay null otherwise.
     */
    private DoubleVariable bmpWidthValue;
    private DoubleVariable bmpHeightValue;
    private DoubleVariable actualWidthValue;
    private DoubleVariable actualHeightValue;
    private DoubleVariable actualXValue;
    private DoubleVariable actualYValue;

    public AnalogClockItem(Element ele, ScreenElementRoot root) {
        super(ele, root);

        // Each spec reads its own attribute group, and its flags are merged into the element's
        // flags.
        dialSource = SizeSpec.fromElement(ele, "dial", "srcFormat",
                "srcParas", "srcExp", "srcFormatExp", this.context);
        addFlags(dialSource.getFlags());

        hourHandSource = SizeSpec.fromElement(ele, "hand_hour", "srcFormat",
                "srcParas", "srcExp", "srcFormatExp", this.context);
        addFlags(hourHandSource.getFlags());

        minuteHandSource = SizeSpec.fromElement(ele, "hand_minute", "srcFormat",
                "srcParas", "srcExp", "srcFormatExp", this.context);
        addFlags(minuteHandSource.getFlags());

        secondHandSource = SizeSpec.fromElement(ele, "hand_second", "srcFormat",
                "srcParas", "srcExp", "srcFormatExp", this.context);
        addFlags(secondHandSource.getFlags());
        bitmapLoader = new VariableBitmap(root);
        if (!TextUtils.isEmpty(name)){
            bmpWidthValue = new DoubleVariable(name,"bmp_width",this.context.getDataStore(), true);
            bmpHeightValue = new DoubleVariable(name,"bmp_height",this.context.getDataStore(), true);
            actualWidthValue = new DoubleVariable(name,"actual_w",this.context.getDataStore(), true);
            actualHeightValue = new DoubleVariable(name,"actual_h",this.context.getDataStore(), true);
            actualXValue = new DoubleVariable(name,"actual_x",this.context.getDataStore(), true);
            actualYValue = new DoubleVariable(name,"actual_y",this.context.getDataStore(), true);
        }
    }

    /**
     * Copies the last computed state onto a live clock view; a hand whose bitmap is null is left
     * unchanged.
     */
    private void applyToClock(AnalogClock clock) {
        if (dialBitmap != null) {
            clock.setDial(Icon.createWithBitmap(dialBitmap));
            clock.setVisibility(View.VISIBLE);
        } else {
            clock.setVisibility(View.GONE);
        }
        String hourHandPath = getHourPath();
        Bitmap hourHandBitmap = loadBitmap(bitmapLoader, hourHandPath);
        if (hourHandBitmap != null) {
            clock.setHourHand(Icon.createWithBitmap(hourHandBitmap));
        }
        String minuteHandPath = getMinutePath();
        Bitmap minuteHandBitmap = loadBitmap(bitmapLoader, minuteHandPath);
        if (minuteHandBitmap != null) {
            clock.setMinuteHand(Icon.createWithBitmap(minuteHandBitmap));
        }
        String secondHandPath = getSecondPath();
        Bitmap secondHandBitmap = loadBitmap(bitmapLoader, secondHandPath);
        if (secondHandBitmap != null) {
            clock.setSecondHand(Icon.createWithBitmap(secondHandBitmap));
        }
        int alpha = getAlpha();
        // Alpha 0 is not applied here; isVisible already treats it as hidden, so the visibility
        // line below makes the view INVISIBLE.
        if (alpha > 0) {
            clock.setAlpha(alpha / 255f);
        }
        // Only scales above 1 are applied to the view.
        if (this.scale > 1.0f) {
            clock.setScaleX(this.scale);
            clock.setScaleY(this.scale);
        }
        // This call decides the final visibility, superseding the earlier one: hidden elements
        // become INVISIBLE, and visible ones show only when a dial bitmap exists.
        clock.setVisibility(!isVisible() ? View.INVISIBLE : (dialBitmap != null ? View.VISIBLE : View.GONE));

        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Offsets and sizes are truncated to whole pixels; a negative size falls back to
        // WRAP_CONTENT, while 0, the value before any tick, is kept.
        parms.setMarginStart((int) this.offsetX);
        parms.topMargin = (int) this.offsetY;
        parms.width = (int) this.viewWidth;
        parms.height = (int) this.viewHeight;
        if (parms.width < 0) parms.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (parms.height < 0) parms.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        clock.setLayoutParams(parms);
    }

    /**
     * Points the shared loader at the path and returns its bitmap, which may be null; the path
     * getters pass "" rather than null.
     */
    private Bitmap loadBitmap(VariableBitmap loader, String path) {
        loader.setName(path);
        return loader.getBitmap();
    }

    /**
     * Each path getter evaluates its spec against the current data store and maps a null or empty
     * result to "".
     */
    private String getDialPath() {
        String path = this.dialSource.getValue(this.context.getDataStore());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    private String getHourPath() {
        String path = this.hourHandSource.getValue(this.context.getDataStore());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    private String getMinutePath() {
        String path = this.minuteHandSource.getValue(this.context.getDataStore());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    private String getSecondPath() {
        String path = this.secondHandSource.getValue(this.context.getDataStore());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    @Override
    public void createPreview(RenderContext context, ViewGroup root, int parentViewId) {
        // AnalogClock's Icon-based setDial and hand setters exist only from Android 12 (API 31),
        // so older versions get no preview.
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.S){
            WeLog.debug("AnalogClock","preview AnalogClock failed, because the version is less than s.");
            return;
        }
        int layoutId = LayoutIds.analog_clock;
        int viewId = View.generateViewId();
        LayoutInflater inflater = LayoutInflater.from(context.viewContext);
        // Inflated with attachToRoot false, then added to the view found by parentViewId; if no
        // such view exists under root, findViewById returns null and addView fails.
        previewView = (AnalogClock) inflater.inflate(layoutId, root, false);
        previewView.setId(viewId);
        ViewGroup parent = root.findViewById(parentViewId);
        parent.addView(previewView);
        applyToClock(previewView);
    }

    @Override
    public void createRemoteView(RenderContext context, RemoteViews rootView, int parentViewId) {
        // Hidden elements add no view at all, whereas the preview path keeps an INVISIBLE view.
        if(!isVisible()){
            WeLog.debug("AnalogClock","isVisibleInner is false!");
            return;
        }
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.S){
            WeLog.debug("AnalogClock","show AnalogClock failed, because the version is less than s.");
            return;
        }
        int layoutId = LayoutIds.analog_clock;
        int viewId = View.generateViewId();
        // The id given to this RemoteViews is the one every later setter targets.
        RemoteViews clockRemoteViews = new RemoteViews(context.packageContext.getPackageName(), layoutId, viewId);
        rootView.addView(parentViewId, clockRemoteViews);
        if (dialBitmap != null) {
            // The dial and hands are sent as bitmaps through the named AnalogClock setter methods.
            setIconBitmap(clockRemoteViews,viewId,"setDial", dialBitmap);
            clockRemoteViews.setViewVisibility(viewId,View.VISIBLE);
        }else{
            clockRemoteViews.setViewVisibility(viewId,View.GONE);
        }
        String hourHandPath = getHourPath();
        Bitmap hourHandBitmap = loadBitmap(bitmapLoader, hourHandPath);
        if (hourHandBitmap != null) {
            setIconBitmap(clockRemoteViews,viewId,"setHourHand",hourHandBitmap);
        }
        String minuteHandPath = getMinutePath();
        Bitmap minuteHandBitmap = loadBitmap(bitmapLoader, minuteHandPath);
        if (minuteHandBitmap != null) {
            setIconBitmap(clockRemoteViews,viewId,"setMinuteHand",minuteHandBitmap);
        }
        String secondHandPath = getSecondPath();
        Bitmap secondHandBitmap = loadBitmap(bitmapLoader, secondHandPath);
        if (secondHandBitmap != null) {
            setIconBitmap(clockRemoteViews,viewId,"setSecondHand",secondHandBitmap);
        }
        int alpha = getAlpha();
        if (alpha > 0) {
            clockRemoteViews.setFloat(viewId,"setAlpha",alpha / 255f);
        }
        if (this.scale > 1.0f) {
            clockRemoteViews.setFloat(viewId,"setScaleX",this.scale);
            clockRemoteViews.setFloat(viewId,"setScaleY",this.scale);
        }
        // Offset and size from the last onTick are applied through helpers that take the render
        // context.
        RemoteViewsUtil.setViewLayoutMarginWithDp("AnalogClock", context, clockRemoteViews, viewId, this.offsetX, this.offsetY);
        RemoteViewsUtil.setViewLayoutSizeWithDp("AnalogClock", context, clockRemoteViews, viewId,  this.viewWidth, this.viewHeight);

        if (WeLog.isDebugEnabled()) {
            WeLog.debug("AnalogClock", "remoteView name:" + name + " id:" + viewId
                    + " x=" + this.offsetX
                    + " y=" + this.offsetY
                    + " w=" + this.getWidth()
                    + " h=" + this.getHeight()
                    + " vW=" + this.viewWidth
                    + " vH=" + this.viewHeight
                    +" scale="+this.scale);
        }
    }


    /**
     * Reapplies the latest state to the preview after data changes; before createPreview or below
     * Android 12 it does nothing.
     */
    @Override
    void updatePreview() {
        WeLog.debug("AnalogClock","updatePreView");
        if (previewView == null) {
            WeLog.debug("AnalogClock","view is null.");
            return;
        }
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.S){
            return;
        }
        applyToClock(previewView);
    }

    @Override
    public void onTick(long time) {
        super.onTick(time);
        // Hidden elements keep the previous tick's dial, size and offset.
        if (!isVisible()) {
            return;
        }

        dialBitmap = loadBitmap(bitmapLoader, this.getDialPath());
        // A missing or zero-sized dial leaves scale, size, offset and the published variables as
        // the previous tick set them, although dialBitmap itself has already been replaced.
        if (dialBitmap == null || (dialBitmap.getWidth() <= 0 || dialBitmap.getHeight() <= 0)){
            return;
        }
        float bmpWidth = dialBitmap.getWidth();
        float bmpHeight = dialBitmap.getHeight();
        float actualWidth = 0;
        float actualHeight = 0;
        float actualX = 0;
        float actualY = 0;
        // getWidth and getHeight return -1 when w or h is not declared, so values of 0 or less
        // below mean the dial's own size is used.
        float initWidth = getWidth();
        float initHeight = getHeight();
        final Context applicationContext = context.getEngineContext().androidContext.getApplicationContext();
        // Resolves the dial drawable with display-adapted resources when supported.
        final Context adaptContext =  new ContextWrapper(applicationContext){
            @Override
            public Resources getResources() {
                Resources superResources = super.getResources();
                if (AppUtils.isLauncherVersionSupported(applicationContext)) {
                    Resources resources = DisplayScaler.adaptResources(applicationContext, superResources);
                    return resources;
                } else {
                    return superResources;
                }
            }
        };
        // Loading through the wrapper gives an intrinsic size that can differ from the raw bitmap
        // size under adapted resources; the scale below compares the two.
        Drawable dra = Icon.createWithBitmap(dialBitmap).loadDrawable(adaptContext);
        float dialWidth = dra != null?dra.getIntrinsicWidth():0;
        float dialHeight = dra != null?dra.getIntrinsicHeight():0;
        // bmp_width and bmp_height are published in dp via toDp, while the actual_* values below
        // stay in pixels.
        if (!TextUtils.isEmpty(name)){
            bmpWidthValue.setDouble(toDp(dialWidth));
            bmpHeightValue.setDouble(toDp(dialHeight));
        }

        // Fit the dial into the declared size (or the bitmap size), keeping its aspect ratio.
        if (dialWidth > 0 && dialHeight > 0) {
            // Example: with w=200px and h=100px declared and a dial drawable of 100x100, scale is
            // min(2, 1) = 1; with nothing declared, a 120x120 bitmap whose drawable is 80x80 gives
            // scale 1.5.
            if (initWidth > 0) {
                if (initHeight > 0) {
                    scale = Math.min(initWidth / dialWidth, initHeight / dialHeight);
                } else {
                    scale = Math.min(initWidth / dialWidth, bmpHeight / dialHeight);
                }
            } else {
                if (initHeight > 0) {
                    scale = Math.min(bmpWidth / dialWidth, initHeight / dialHeight);
                } else {
                    scale = Math.min(bmpWidth / dialWidth, bmpHeight / dialHeight);
                }
            }
        } else {
            scale = 1.0f;
        }
        // A declared dimension is used as is; otherwise the scaled dial size is used, so the 80x80
        // case above yields 120x120. The position is then shifted by align and alignV: for
        // example, center with x=300 and width 120 gives 240.
        actualWidth = initWidth > 0 ? initWidth : dialWidth * scale;
        actualHeight = initHeight > 0 ? initHeight : dialHeight * scale;
        actualX = alignX(this.getX(), actualWidth);
        actualY = alignY(this.getY(), actualHeight);

        this.viewWidth = actualWidth;
        this.viewHeight = actualHeight;
        this.offsetX = actualX;
        this.offsetY = actualY;

        if (!TextUtils.isEmpty(name)){
            actualWidthValue.setDouble(actualWidth);
            actualHeightValue.setDouble(actualHeight);
            actualXValue.setDouble(actualX);
            actualYValue.setDouble(actualY);
        }
    }

    @Override
    void release() {
        // Drops the dial reference and clears the loader's bitmap; the next visible onTick reloads
        // the dial.
        dialBitmap = null;
        if(bitmapLoader != null){
            bitmapLoader.clearBitmap();
        }
    }
}
