package core

import android.content.Context
import android.widget.FrameLayout

/** Root view of a widget drawn in-process (previews). */
class WidgetFrameLayout(context: Context) : FrameLayout(context)
