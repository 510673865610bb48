/*
 * Requests a set of runtime permissions through the androidx request-permissions action and
 * reports one grant flag per permission. Before launch, getSynchronousResult answers without any
 * UI when the input is empty or every permission is already granted. Otherwise it returns null, so
 * the intent from createIntent is launched. parseResult then pairs the returned permission names
 * with their grant codes.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.core.content.ContextCompat

class RequestMultiplePermissions :
    ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // Empty input needs no request, so the call finishes at once with an empty map.
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        for (permission in input) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // A single ungranted permission is enough to require the full request flow.
                return null
            }
        }
        val result: Map<String, Boolean> = input.associate { it to true }
        return SynchronousResult(result)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled request or a missing intent reports no permissions at all, not a map of
        // denials.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()

        val grantResults = intent
            .getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        val permissions = intent
            .getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        return if (grantResults == null || permissions == null) emptyMap() else {
            val grantState = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
            // zip stops at the shorter list, so three names and two codes give two entries. A
            // repeated name keeps the value of its last occurrence.
            permissions.filterNotNull().zip(grantState).toMap()
        }
    }

    companion object {
        /**
         * Create an intent that can be used to request permissions. This method does not
         * require a Fragment or Activity instance to be used.
         *
         * @param input the permissions to request.
         * @return Intent that can be launched
         */
        fun createIntent(input: Array<String>): Intent {
            // The permissions array goes under the same extra key that parseResult reads back.
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }

}
