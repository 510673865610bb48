/*
 * Video view that lays itself out square, taking its height from the width it is offered.
 */
package com.heytap.colorfulengine.introductionPanel

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class IntroductionPanelVideoView(
    context: Context,
    attrs: AttributeSet?
) : VideoView(context, attrs) {
    // Height is forced to match the measured width.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is dropped, so a width spec size of 1080 px turns into an
        // EXACTLY 1080 px height spec.
        super.onMeasure(
            widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.EXACTLY
            )
        )
    }
}
