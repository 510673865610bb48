// Stand-in for the maker's UI library view feedback switch: the views here run no feedback animation of
// their own, so turning it off leaves them as they are.
package viewfeedback;

import android.view.View;

public final class ViewFeedback {
    private ViewFeedback() {
    }

    public static void setFeedbackEnabled(View view, boolean enabled) {
    }
}
