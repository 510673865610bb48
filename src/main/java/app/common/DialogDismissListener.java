/*
 * Dialog dismiss callback that finishes the given activity through PermissionUtils, passing 0 and
 * 0, only when both constructor flags are true; otherwise dismissal leaves the activity open.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    final boolean shouldFinish;
    final boolean finishOnDismiss;
    final Activity activity;

    public DialogDismissListener(boolean shouldFinish, boolean finishOnDismiss, Activity activity) {
        this.shouldFinish = shouldFinish;
        this.finishOnDismiss = finishOnDismiss;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (this.shouldFinish && this.finishOnDismiss) {
            PermissionUtils.INSTANCE.finishWithTransition(this.activity, 0, 0);
        }
    }
}
