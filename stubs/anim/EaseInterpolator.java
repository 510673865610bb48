// Stand-in for the maker's UI library ease curve (anim.EaseInterpolator): a cubic-bezier ease (0.25, 0.1, 0.25, 1).
package anim;

import android.view.animation.PathInterpolator;

public class EaseInterpolator extends PathInterpolator {
    public EaseInterpolator() {
        super(0.25f, 0.1f, 0.25f, 1f);
    }
}
