/*
 * Single-method callback reporting a view, an integer action code and a string value.
 */
package card;

import android.view.View;

public interface ViewActionCallback {
    void onViewAction(View view, int action, String value);
}
