/*
 * Image view that lays itself out square for whatever width it is offered.
 */
package com.heytap.colorfulengine.introductionPanel

import android.content.Context
import android.util.AttributeSet
import widget.BaseImageView

class IntroductionPanelImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : BaseImageView(context, attrs, defStyle) {

    // Height is forced to match the measured width.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is ignored: a width spec of 720 px, in any mode, becomes an
        // EXACTLY 720 px height spec.
        super.onMeasure(
            widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY
            )
        )
    }
}
