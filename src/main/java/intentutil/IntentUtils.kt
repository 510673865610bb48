package intentutil

import android.content.Intent

/**
 * Intent helpers.
 */
object IntentUtils {
    /** Replaces the intent's flags with [flags]. */
    @JvmStatic
    fun setIntentFlags(intent: Intent, flags: Int) {
        intent.flags = flags
    }
}
