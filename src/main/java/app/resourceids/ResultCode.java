package app.resourceids;

import com.heytap.colorfulengine.R;

/** Dimensions of the themed ripple (plain holder of R ids). */
public final class ResultCode {
    public static final int ripplePaddingHorizontal = R.dimen.wed_ripple_padding_horizontal;
    public static final int ripplePaddingVertical = R.dimen.wed_ripple_padding_vertical;

    private ResultCode() {
    }
}
