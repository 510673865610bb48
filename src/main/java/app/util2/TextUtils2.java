package app.util2;

/**
 * Text helpers of the render-design code that work without the Android framework.
 */
public class TextUtils2 {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmptyText(CharSequence text) {
        return isEmpty(text);
    }

    /**
     * 0 for empty or non-numeric text.
     */
    public static int parseInt(String text) {
        if (isEmpty(text)) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            LogUtils.logDebugTagged("TextUtils2", "parseInt: " + text);
            return 0;
        }
    }
}
