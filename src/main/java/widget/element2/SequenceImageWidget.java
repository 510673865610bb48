/*
 * Plays a numbered run of images as a frame animation in an ImageView. Each frame name is
 * sourceName, then the index, then format, for every index from `from` to `to` inclusive. Each
 * frame is a RequestBitmapDrawable, so its bitmap is looked up when it is drawn. attach builds the
 * view and animation and starts it unless the status says not to, and a later "status" value
 * starts or stops it. getPriority estimates memory from one frame, and onBoundsChanged requests
 * half the frames by name.
 */
package widget.element2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.heytap.widgetengine.ScreenElementRoot;
import com.heytap.widgetengine.util.WeLog;

import widget.fullscreen.VariableBitmap;

import org.w3c.dom.Element;

public class SequenceImageWidget extends ViewElement {

    private String sourceName;
    private String format;
    private int from;
    private int to;
    private String status;
    /**
     * False makes the animation play once and stop on its last frame.
     */
    private boolean loop;
    /**
     * Per-frame duration in milliseconds handed to addFrame; never below 30.
     */
    private int frameInterval;
    private ImageView imageView;

    /**
     * A `from`, `to` or `space` value that fails to parse leaves its field at 0. A missing or
     * small interval is raised to 30, e.g. "10" becomes 30.
     */
    public SequenceImageWidget(Element element, ScreenElementRoot root, String scopeName) {
        super(element, root, scopeName);
        this.sourceName = element.getAttribute("sourceName");
        this.format = element.getAttribute("format");
        String from = element.getAttribute("from");

       try {
            this.from = Integer.parseInt(from);
       } catch (Exception e) {
       }
        String to = element.getAttribute("to");
          try {
            this.to = Integer.parseInt(to);
          } catch (Exception e) {
          }
        this.status = element.getAttribute("status");
        this.loop = Boolean.parseBoolean(element.getAttribute("loop"));
        String interval = element.getAttribute("space");
        try {
            this.frameInterval = Integer.parseInt(interval);
        } catch (Exception ignored) {
        }
        if (this.frameInterval < 30) {
            this.frameInterval = 30;
        }
    }



    /**
     * With a container, adds the view with fresh size and margin params (the first bind). Without
     * one, only the margins of the existing params are updated and the size stays as first set.
     */
    private void bindView(View view, ViewGroup container) {

        int marginLeft;
        int marginTop;

        if (view == null) {
            return;
        }
         // A hidden sequence is GONE, so unlike a hidden image it frees its space.
         view.setVisibility(isVisible() ? View.VISIBLE : View.GONE);
        float w = getWidth();
        float h = getHeight();

        // A non-positive size becomes WRAP_CONTENT.
        int width = w > 0 ? (int) w : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = h > 0 ? (int) h : ViewGroup.LayoutParams.WRAP_CONTENT;

        marginLeft = (int) getX();
        marginTop = (int) getY();

        if (container != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.topMargin = marginTop;
            layoutParams.leftMargin = marginLeft;
            container.addView(view, layoutParams);
            if (!WeLog.isDebugEnabled()) {
                return;
            }
            WeLog.debug("SourceImage", "makeContentView bindView: x=" + marginLeft + " y=" + marginTop + " sw=" + w + " sh=" + h + " w=" + width + " h=" + height);

        }else{
           ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
           // Params without margins cannot be moved, so the position is then left unchanged.
           if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.topMargin = marginTop;
                marginLayoutParams.leftMargin = marginLeft;
                view.setLayoutParams(layoutParams);
            }
            if (!WeLog.isDebugEnabled()) {
                return;
            }
            WeLog.debug("SourceImage", "updateContentView bindView: x=" + marginLeft + " y=" + marginTop + " sw=" + w + " sh=" + h + " w=" + width + " h=" + height);
        }

    }

    @Override
    public void onValueChanged(String key, String value) {
        super.onValueChanged(key, value);
        if ("status".equals(key)) {
            if ("play".equals(value) || "1".equals(value)) {
                if (imageView.getDrawable() != null && (imageView.getDrawable() instanceof AnimationDrawable)) {
                    ((AnimationDrawable) imageView.getDrawable()).start();
                }
            } else if (("stop".equals(value) || "0".equals(value)) && imageView.getDrawable() != null && (imageView.getDrawable() instanceof AnimationDrawable)) {
                ((AnimationDrawable) imageView.getDrawable()).stop();
            }
        }
    }

    @Override
    public int getPriority() {
        VariableBitmap vb = new VariableBitmap(this.context, this.scopeName);
        Bitmap bitmap = null;
        for (int i = this.from; i <= this.to; i++) {
            vb.setName(this.sourceName + i + this.format);
            bitmap = vb.getBitmap();
            if (bitmap != null) {
                break;
            }
        }
        return bitmap == null ? 0 : bitmap.getAllocationByteCount() * ((this.to - this.from) + 1);
    }

    @Override
    public void attach(Activity activity, ViewGroup container) {

        ImageView imageView = new ImageView(activity);
        // Bound before it is stored, with a non-null container, so the view is added to the
        // container here.
        bindView(imageView, container);
        this.imageView = imageView;

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AnimationDrawable animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(!this.loop);
        int count = 0;
        // When `to` is below `from`, no frames are added and the view is left with no drawable.
        for (int i = from; i <= to; i++) {
            String name = sourceName + i + format;
            VariableBitmap variableBitmap = new VariableBitmap(this.context, this.scopeName);
            variableBitmap.setName(name);
            RequestBitmapDrawable variableBitmapDrawable = new RequestBitmapDrawable(variableBitmap);
            animationDrawable.addFrame(variableBitmapDrawable, this.frameInterval);
            count++;
        }
        if (count > 0) {
           imageView.setImageDrawable(animationDrawable);
            // A missing status counts as play, so the animation starts by default.
            if (TextUtils.isEmpty(this.status) || "play".equals(this.status) || "1".equals(this.status)) {
                animationDrawable.start();
            }
        }
    }

    @Override
    public void onBoundsChanged(int updateType) {
        super.onBoundsChanged(updateType);
        VariableBitmap vb = new VariableBitmap(this.context, this.scopeName);
        int center = ((this.to - this.from) / 2) + this.from;
        if (updateType == 1) {
            for (int i = this.to; i > center; i--) {
                vb.setName(this.sourceName + i + this.format);
                vb.getBitmap();
            }
        } else if (updateType == 2) {
            for (int i = center; i >= this.from; i--) {
                vb.setName(this.sourceName + i + this.format);
                vb.getBitmap();
            }
        }
    }

    @Override
    protected void refreshView() {

        WeLog.debug("SourceImage", "updateContentView");
        ImageView view = this.imageView;
        if (view == null) {
            WeLog.debug("SourceImage", "view is null.");
            return;
        }
        // Passing no container takes the margin-only update path.
        this.bindView(view, null);
    }
}
