package dimension;

import com.heytap.colorfulengine.R;

/** Dimensions of the seek bar's tooltip (plain holder of R ids). */
public final class DimenResources {
    public static final int textSize = R.dimen.seekbar_tooltip_text_size;
    public static final int paddingTop = R.dimen.seekbar_tooltip_padding_top;
    public static final int paddingBottom = R.dimen.seekbar_tooltip_padding_bottom;
    public static final int horizontalOffset = R.dimen.seekbar_tooltip_horizontal_offset;

    private DimenResources() {
    }
}
