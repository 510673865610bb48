package resource;

import com.heytap.colorfulengine.R;

/** Styles the widget editor's dialogs use (plain holder of R ids). */
public final class ResultCode {
    public static final int dialogTheme = R.style.WedDialogTheme;

    private ResultCode() {
    }
}
