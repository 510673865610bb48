/*
 * Dialog click callback that finishes the given activity through PermissionUtils when
 * finishOnClick is true, whichever button was pressed.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogFinishClickListener implements DialogInterface.OnClickListener {
    final boolean finishOnClick;
    final Activity activity;

    public DialogFinishClickListener(boolean finishOnClick, Activity activity) {
        this.finishOnClick = finishOnClick;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.finishOnClick) {
            PermissionUtils.INSTANCE.finishWithTransition(this.activity, 0, 0);
        }
    }
}
