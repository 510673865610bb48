// Stand-in for the maker's UI library layer drawable that holds press-feedback layers: a plain LayerDrawable.
package pressfeedback;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class PressFeedbackLayerDrawable extends LayerDrawable {
    public PressFeedbackLayerDrawable(Drawable[] layers) {
        super(layers);
    }
}
