/*
 * Dialog click callback that first asks PermissionUtils to open the app details screen with the
 * multiChoice flag and the item names as a list, or null when no items were given. It then
 * finishes the activity if finishOnClick is set; the button index is ignored.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;

public final class MultiChoiceClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final boolean multiChoice;
    final String[] items;
    final boolean finishOnClick;

    public MultiChoiceClickListener(Activity activity, boolean multiChoice, String[] items, boolean finishOnClick) {
        this.activity = activity;
        this.multiChoice = multiChoice;
        this.items = items;
        this.finishOnClick = finishOnClick;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionUtils.startAppDetail(this.activity, this.multiChoice, this.items != null ? PermissionUtils.toStringList(this.items) : null);
        if (this.finishOnClick) {
            PermissionUtils.INSTANCE.finishWithTransition(this.activity, 0, 0);
        }
    }
}
