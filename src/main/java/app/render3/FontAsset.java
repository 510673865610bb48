/*
 * Holds a font's family, style, name and size as fixed values, plus a typeface that can be
 * attached later; only the typeface changes after construction.
 */
package app.render3;

import android.graphics.Typeface;

public class FontAsset {
    private final String family;
    private final String style;
    private final String name;
    private final float size;
    /**
     * Null until setTypeface is called; getTypeface returns whatever was last set.
     */
    private Typeface typeface;

    public FontAsset(String family, String style, String name, float size) {
        this.family = family;
        this.style = style;
        this.name = name;
        this.size = size;
    }

    public String getFamily() {
        return family;
    }

    public String getStyle() {
        return style;
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
