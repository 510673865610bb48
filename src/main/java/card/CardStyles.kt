package card

import com.heytap.colorfulengine.R

/** Themes of the card editor's screens. */
object CardStyles {
    /** The editor opened from the theme store: translucent, no action bar. */
    val editTheme = R.style.WidgetEditTheme
}
