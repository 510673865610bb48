/*
 * Caches a bitmap loaded by name from the root's widget file within an optional group, reloading
 * lazily whenever the cache is empty or the bitmap was recycled. Changing the name or format
 * clears the cache through overridable hooks, so the next getBitmap fetches afresh.
 */
package widget.fullscreen;

import android.graphics.Bitmap;
import android.text.TextUtils;
import com.heytap.widgetengine.ScreenElementRoot;

public class VariableBitmap {
    private final ScreenElementRoot source;
    private final String group;
    private String name;
    private String format;
    private Bitmap bitmap = null;

    /**
     * Create variable bitmap
     *
     * @param source The root the bitmap is loaded from
     */
    public VariableBitmap(ScreenElementRoot source) {
        this(source, null);
    }

    public VariableBitmap(ScreenElementRoot source, String group) {
        this.name = null;
        this.format = null;
        this.source = source;
        this.group = group;
    }

    public void clearBitmap() {
        this.bitmap = null;
    }

    protected Bitmap loadBitmap(ScreenElementRoot source, String name) {
        return source.getWidgetFile().getBitmap(name, group);
    }

    public Bitmap getBitmap() {
        // A recycled bitmap can no longer be drawn, so it is treated like a missing one and
        // reloaded with the current name.
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            this.bitmap = loadBitmap(this.source, this.name);
        }
        return this.bitmap;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        setNameAndFormat(name, null);
    }

    public void setNameAndFormat(String name, String format) {
        // Old values are kept so the check below can compare them after the fields are updated;
        // shouldReload is reached only when the name changed, and in this class it clears the
        // cache itself.
        String oldName = this.name;
        String oldFormat = this.format;
        this.name = name;
        this.format = format;
        // Invalidate when a changed name asks for a reload, or when the format changed.
        if (!(!TextUtils.equals(oldName, name) && shouldReload(this.source, this.name))
                && TextUtils.equals(oldFormat, format)) return;
        invalidate(this.source, this.format);
    }

    protected void invalidate(ScreenElementRoot source, String format) {
        this.bitmap = null;
    }

    /**
     * Base behaviour clears the cached bitmap and reports no reload; subclasses can override it.
     */
    protected boolean shouldReload(ScreenElementRoot source, String name) {
        this.bitmap = null;
        return false;
    }
}
