// Stand-in for the maker's UI library colour-state helper: a two-state list, the first colour while
// enabled, the second otherwise.
package colorstate;

import android.content.res.ColorStateList;

public final class ColorStateLists {
    private ColorStateLists() {
    }

    public static ColorStateList create(int enabledColor, int otherColor) {
        return new ColorStateList(new int[][]{{android.R.attr.state_enabled}, {}},
                new int[]{enabledColor, otherColor});
    }
}
