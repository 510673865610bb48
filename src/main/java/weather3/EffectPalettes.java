/*
 * Static lookup tables that turn an effect type and a time-of-day mode into background palettes,
 * sky colours and an optional background image path. Type indexes are clamped to 0–20 and mode
 * sub-types to 0–4, so out-of-range input falls back to entry 0 instead of throwing. getPalette
 * returns the stored arrays, and the default branch of getSkyColor returns a stored Vector3.
 * Writing into either result therefore changes it for every later caller.
 */
package weather3;

import app.graphics.math.Vector3;
import com.oplus.weathereffect.AdditionInfo;

public class EffectPalettes {
    /**
     * Each palette holds two RGBA groups of four floats, with alpha 1 in both.
     */
    private static final float[] dawnPalette = {
            0.4862745f, 0.5294118f, 0.59607846f, 1f, 0.28627452f, 0.32156864f,
            0.38431373f, 1f
    };
    private static final float[] duskPalette = {
            0.5372549f, 0.6431373f, 0.91764706f, 1f, 0.08235294f, 0.28235295f,
            0.8f, 1f
    };
    private static final float[] dayPalette = {
            0.5372549f, 0.6431373f, 0.91764706f, 1f, 0.08235294f, 0.28235295f,
            0.8f, 1f
    };
    private static final float[] fadePalette = {
            0.11372549f, 0.12941177f, 0.17254902f, 1f, 0.02745098f, 0.05490196f,
            0.11372549f, 1f
    };
    /**
     * Holds the two groups of fadePalette in swapped order.
     */
    private static final float[] nightFadePalette = {
            0.02745098f, 0.05490196f, 0.11372549f, 1f, 0.11372549f,
            0.12941177f, 0.17254902f, 1f
    };
    private static final float[] morningPalette = {
            0.64705884f, 0.6509804f, 0.7529412f, 1f, 0.45490196f, 0.46666667f,
            0.6039216f, 1f
    };
    private static final float[] afternoonPalette = {
            0.5058824f, 0.69803923f, 0.87058824f, 1f, 0.03529412f,
            0.43137255f, 0.8f, 1f
    };
    private static final float[] eveningPalette = {
            0.4862745f, 0.5294118f, 0.59607846f, 1f, 0.28627452f, 0.32156864f,
            0.38431373f, 1f
    };
    private static final float[] nightPalette = {
            0.54901963f, 0.5568628f, 0.77254903f, 1f, 0.20784314f, 0.21960784f,
            0.5176471f, 1f
    };
    private static final float[] cloudPalette = {
            0.28235295f, 0.28235295f, 0.28235295f, 1f, 0.5254902f, 0.5254902f,
            0.5254902f, 1f
    };
    private static final float[] stormPalette = {
            0.42352942f, 0.5294118f, 0.6392157f, 1f, 0.6f, 0.6745098f, 0.7490196f,
            1f
    };
    private static final float[] fogPalette = {
            0.7254902f, 0.6901961f, 0.627451f, 1f, 0.5137255f, 0.4627451f,
            0.3764706f, 1f
    };
    private static final float[] rainPalette = {
            0.50980395f, 0.56078434f, 0.6392157f, 1f, 0.20784314f, 0.2509804f,
            0.33333334f, 1f
    };
    private static final float[] snowPalette = {
            0.57254905f, 0.61960787f, 0.7372549f, 1f, 0.41568628f, 0.4745098f,
            0.627451f, 1f
    };
    private static final float[] hazePalette = {
            0.5764706f, 0.62352943f, 0.7490196f, 1f, 0.38431373f, 0.44313726f,
            0.6117647f, 1f
    };
    private static final float[] mistPalette = {
            0.52156866f, 0.57254905f, 0.7058824f, 1f, 0.3529412f, 0.41960785f,
            0.5882353f, 1f
    };
    private static final float[] frostPalette = {
            0.54901963f, 0.58431375f, 0.63529414f, 1f, 0.22745098f,
            0.2784314f, 0.3529412f, 1f
    };
    private static final float[] auroraPalette = {
            0.4745098f, 0.72156864f, 0.85490197f, 1f, 0.09411765f, 0.5254902f,
            0.7647059f, 1f
    };
    private static final float[] sunsetPalette = {
            0.627451f, 0.654902f, 0.7254902f, 1f, 0.38431373f, 0.41960785f,
            0.5176471f, 1f
    };
    private static final float[] twilightPalette = {
            0.5254902f, 0.5882353f, 0.8039216f, 1f, 0.2f, 0.28627452f, 0.5882353f, 1f
    };

    /**
     * Indexed by effect type, with 21 entries. clampPaletteIndex bounds indexes by this length,
     * and the effect tables in EffectManager rely on the same 0–20 range.
     */
    private static final float[][] colorPalettes = {
            dawnPalette, dayPalette, morningPalette, dawnPalette,
            afternoonPalette, eveningPalette, rainPalette, rainPalette,
            rainPalette, nightPalette, snowPalette, hazePalette, mistPalette,
            stormPalette, fogPalette, cloudPalette, nightPalette, frostPalette,
            twilightPalette, auroraPalette, sunsetPalette
    };

    /**
     * Parallel to colorPalettes with the same 21 entries; only index 15 differs, using
     * nightFadePalette.
     */
    private static final float[][] alphaPalettes = {
            fadePalette, fadePalette, fadePalette, fadePalette, fadePalette,
            fadePalette, fadePalette, fadePalette, fadePalette, fadePalette,
            fadePalette, fadePalette, fadePalette, fadePalette, fadePalette,
            nightFadePalette, fadePalette, fadePalette, fadePalette, fadePalette,
            fadePalette
    };

    /**
     * Also 21 entries indexed by effect type, bounded separately by clampColorIndex.
     */
    private static final Vector3[] skyColors = {
            makeColor(0xFFFFFF), makeColor(0xDCE2F5), makeColor(0xE5E5EB),
            makeColor(0xFFFFFF), makeColor(0xDBE7F5), makeColor(0xD7DBE0),
            makeColor(0xD7DBE0), makeColor(0xD7DBE0), makeColor(0xD7DBE0),
            makeColor(0xE0E2F1), makeColor(0xD6DBE5), makeColor(0xD6DBE5),
            makeColor(0xD6DBE5), makeColor(0xDEE2E5), makeColor(0xEEEBE7),
            makeColor(0xECE9E3), makeColor(0xE0E2F1), makeColor(0xDFE4E8),
            makeColor(0xDDE0EA), makeColor(0xE1EAF1), makeColor(0xE3E6EA)
    };

    /**
     * Indexed by mode sub-type 0–4; only sub-type 2 has an image.
     */
    private static final String[] imagePaths = {
            null, null, "bg/bg_sun_nightfall.webp", null, null
    };

    /**
     * Same 0–4 indexing as imagePaths. Sub-type 2 has no stops, so getPalette can return null for
     * type 1.
     */
    private static final float[][] gradientStops = {
            duskPalette, dayPalette, null, fadePalette, fadePalette
    };

    /**
     * Modes 0, 1 and 2 give the same colour and anything else gives white. The sunrise and sunset
     * type reads are discarded, but info is still dereferenced for modes 0 and 2 and must not be
     * null there.
     */
    private static Vector3 getSunColor(int sunType, AdditionInfo info) {
        if (sunType == 0) {
            info.getSunriseType();
            return makeColor(0xDBE7F5);
        } else if (sunType == 1) {
            return makeColor(0xDBE7F5);
        } else if (sunType == 2) {
            info.getSunsetType();
            return makeColor(0xDBE7F5);
        } else {
            return makeColor(0xFFFFFF);
        }
    }

    /**
     * The top byte is masked off and each 8-bit channel is scaled by about 1/255. For example,
     * 0xDBE7F5 gives 219, 231 and 245, which become about (0.859, 0.906, 0.961). Each call
     * allocates a new Vector3.
     */
    private static Vector3 makeColor(int colorInt) {
        float red = ((colorInt & 0xff0000) >> 16);
        float green = ((colorInt & 0xff00) >> 8);
        float blue = (colorInt & 0xff);
        return (new Vector3(red, green, blue)).scale(0.003921569f);
    }

    /**
     * skyColors and colorPalettes both have 21 entries, so this and clampPaletteIndex agree. Any
     * other value, negative ones included, maps to 0.
     */
    private static int clampColorIndex(int colorIndex) {
        if (colorIndex >= 0 && colorIndex < skyColors.length) {
            return colorIndex;
        }
        return 0;
    }

    static int clampPaletteIndex(int paletteIndex) {
        if (paletteIndex >= 0 && paletteIndex < colorPalettes.length) {
            return paletteIndex;
        }
        return 0;
    }

    private static String getImagePath(int index) {
        return imagePaths[EffectUtils.clampSubType(index)];
    }

    private static float[] getGradientStops(int index) {
        return gradientStops[EffectUtils.clampSubType(index)];
    }

    /**
     * Same shape as getSunColor, with a different colour for modes 0–2. The raw mode is tested,
     * not its sub-type, so 259 or 260 would give white, though getSkyColor handles those two
     * first.
     */
    private static Vector3 getTwilightColor(int index, AdditionInfo info) {
        if (index == 0) {
            info.getSunriseType();
            return makeColor(0xDCE2F5);
        } else if (index == 1) {
            return makeColor(0xDCE2F5);
        } else if (index == 2) {
            info.getSunsetType();
            return makeColor(0xDCE2F5);
        } else {
            return makeColor(0xFFFFFF);
        }
    }

    /**
     * Only type 1 has images, chosen by the mode's sub-type. Every other type returns null, and
     * the main-type lookup result is unused.
     */
    public static String getBackgroundPath(int type, int mode) {
        if (type == 1) {
            int subType = EffectUtils.clampSubType(mode);
            return getImagePath(subType);
        } else {
            EffectUtils.getMainType(mode);
            return null;
        }
    }

    public static float[] getPalette(int type, int spreadPointIndex) {
        float[] palette;
        if (type == 1) {
            int index = EffectUtils.clampSubType(spreadPointIndex);
            palette = getGradientStops(index);
        } else {
            int maintype = EffectUtils.getMainType(spreadPointIndex);
            // 256 is 0x100, so modes 256 to 511, such as 259 and 260, pick the alpha palettes,
            // while 0, 1 and 2 pick the colour palettes.
            boolean mainGround = maintype == 256;
            if (mainGround) {
                int paletteIndex = clampPaletteIndex(type);
                palette = alphaPalettes[paletteIndex];
            } else {
                int paletteIndex = clampPaletteIndex(type);
                palette = colorPalettes[paletteIndex];
            }
        }
        return palette;
    }

    public static Vector3 getSkyColor(int type, int mode, AdditionInfo info) {
        // Both modes return the same fixed dark colour before the type is looked at, so the
        // type-specific branches below only see other modes.
        if (mode == 259) {
            return makeColor(0x1D212C);
        } else if (mode == 260) {
            return makeColor(0x1D212C);
        } else {
            Vector3 color;
            if (type == 1) {
                color = getTwilightColor(mode, info);
                return color;
            } else if (type == 4) {
                color = getSunColor(mode, info);
                return color;
            } else {
                // This branch returns the shared Vector3 from skyColors, not a fresh one.
                int index = clampColorIndex(type);
                color = skyColors[index];
                return color;
            }
        }
    }
}
