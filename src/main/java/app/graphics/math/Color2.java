/*
 * Holds an RGBA color as four float channels, normally in 0 to 1, and converts it to and from
 * 32-bit packed forms. The int constructor and setFromIntBits read red from the highest byte,
 * while toIntBits and toFloatBits pack alpha highest and red lowest, so an int read in does not
 * come back out in the same layout. toIntBits also drives equals and hashCode, so two colors are
 * equal when each channel truncates to the same 8-bit value. toString prints red first.
 */
package app.graphics.math;

import java.io.Serializable;

import util.NumberUtils;

public class Color2 implements Serializable {
    public static final Color2 WHITE = new Color2(1.0f, 1.0f, 1.0f, 1.0f);
    public static final Color2 LIGHT_GRAY = new Color2(-1077952513);
    public static final Color2 GRAY = new Color2(2139062271);
    public static final Color2 DARK_GRAY = new Color2(1061109759);

    public static final Color2 BLACK = new Color2(0.0f, 0.0f, 0.0f, 1.0f);
    /**
     * Static fields initialize in textual order, so WHITE, declared above, already exists when
     * this line runs.
     */
    public static final float WHITE_PACKED = WHITE.toFloatBits();
    public static final Color2 CLEAR = new Color2(0.0f, 0.0f, 0.0f, 0.0f);
    public static final Color2 BLUE = new Color2(0.0f, 0.0f, 1.0f, 1.0f);
    public static final Color2 NAVY = new Color2(0.0f, 0.0f, 0.5f, 1.0f);
    public static final Color2 ROYAL = new Color2(1097458175);
    public static final Color2 SLATE = new Color2(1887473919);
    public static final Color2 SKY = new Color2(-2016482305);
    public static final Color2 CYAN = new Color2(0.0f, 1.0f, 1.0f, 1.0f);
    public static final Color2 TEAL = new Color2(0.0f, 0.5f, 0.5f, 1.0f);
    public static final Color2 GREEN = new Color2(16711935);
    public static final Color2 CHARTREUSE = new Color2(2147418367);
    public static final Color2 LIME = new Color2(852308735);
    public static final Color2 FOREST = new Color2(579543807);
    public static final Color2 OLIVE = new Color2(1804477439);
    public static final Color2 YELLOW = new Color2(-65281);
    public static final Color2 GOLD = new Color2(-2686721);
    public static final Color2 GOLDENROD = new Color2(-626712321);
    public static final Color2 ORANGE = new Color2(-5963521);
    public static final Color2 BROWN = new Color2(-1958407169);
    public static final Color2 TAN = new Color2(-759919361);
    public static final Color2 FIREBRICK = new Color2(-1306385665);
    public static final Color2 RED = new Color2(-16776961);
    public static final Color2 SCARLET = new Color2(-13361921);
    public static final Color2 CORAL = new Color2(-8433409);
    public static final Color2 SALMON = new Color2(-92245249);
    public static final Color2 PINK = new Color2(-9849601);
    public static final Color2 MAGENTA = new Color2(1.0f, 0.0f, 1.0f, 1.0f);
    public static final Color2 PURPLE = new Color2(-1608453889);
    public static final Color2 VIOLET = new Color2(-293409025);
    public static final Color2 MAROON = new Color2(-1339006721);
    public float alpha;
    public float blue;
    public float green;
    public float r;

    public Color2() {
    }

    /**
     * Out-of-range arguments are pinned by clamp, e.g. (1.5, -0.2, 0.5, 1) is stored as (1, 0,
     * 0.5, 1).
     */
    public Color2(float red, float green, float blue, float alpha) {
        this.r = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        clamp();
    }

    public Color2(int rgba) {
        setFromIntBits(this, rgba);
    }

    /**
     * Each byte is masked, shifted down unsigned and divided by 255, so every channel lands in 0
     * to 1 without clamping; e.g. 0x80402010 gives red 128/255 ≈ 0.502, green ≈ 0.251, blue ≈
     * 0.125 and alpha ≈ 0.063.
     */
    public static void setFromIntBits(Color2 color, int rgba) {
        color.r = ((rgba & -16777216) >>> 24) / 255.0f;
        color.green = ((rgba & 16711680) >>> 16) / 255.0f;
        color.blue = ((rgba & 65280) >>> 8) / 255.0f;
        color.alpha = (rgba & 255) / 255.0f;
    }

    /**
     * Each channel is checked on its own and pinned to 0 or 1; a NaN fails both comparisons and is
     * kept. Returns this so calls can chain.
     */
    public Color2 clamp() {
        float red = this.r;
        if (red < 0.0f) {
            this.r = 0.0f;
        } else if (red > 1.0f) {
            this.r = 1.0f;
        }
        float green = this.green;
        if (green < 0.0f) {
            this.green = 0.0f;
        } else if (green > 1.0f) {
            this.green = 1.0f;
        }
        float blue = this.blue;
        if (blue < 0.0f) {
            this.blue = 0.0f;
        } else if (blue > 1.0f) {
            this.blue = 1.0f;
        }
        float alpha = this.alpha;
        if (alpha < 0.0f) {
            this.alpha = 0.0f;
        } else if (alpha > 1.0f) {
            this.alpha = 1.0f;
        }
        return this;
    }

    public float toFloatBits() {
        return NumberUtils.intToFloatColor((((int) (this.alpha * 255.0f)) << 24) | (((int) (this.blue * 255.0f)) << 16) | (((int) (this.green * 255.0f)) << 8) | ((int) (this.r * 255.0f)));
    }

    /**
     * Each channel is scaled by 255 and truncated, so 0.5 becomes 127, then placed alpha, blue,
     * green, red from high byte to low. Channels are expected within 0 to 1; a larger value would
     * carry into the neighbouring byte.
     */
    public int toIntBits() {
        return (((int) (this.alpha * 255.0f)) << 24) | (((int) (this.blue * 255.0f)) << 16) | (((int) (this.green * 255.0f)) << 8) | ((int) (this.r * 255.0f));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Compares truncated 8-bit channels, so red 0.5 and red 0.501 count as equal because both
        // truncate to 127.
        return toIntBits() == ((Color2) o).toIntBits();
    }

    @Override
    public int hashCode() {
        // Hashes the same quantised value that equals compares.
        return toIntBits();
    }

    @Override
    public String toString() {
        // Packs red first, unlike toIntBits, then left-pads to eight digits: opaque black packs to
        // 0x000000ff and prints as 000000ff.
        String hexString = Integer.toHexString((((int) (this.r * 255.0f)) << 24) | (((int) (this.green * 255.0f)) << 16) | (((int) (this.blue * 255.0f)) << 8) | ((int) (this.alpha * 255.0f)));
        while (hexString.length() < 8) {
            hexString = "0" + hexString;
        }
        return hexString;
    }
}
