/*
 * Runs clickAction only when more than TimingConfig.INSTANCE.interval ms have passed since the
 * last accepted click, and keeps that time on the shared instance, so an accepted click on any
 * view also blocks clicks on every other view that uses this extension.
 */
package app.display2

import android.view.View
import com.heytap.widgetengine.util.WeLog

fun View.setDebouncedClickListener(clickAction: () -> Unit) {
    setOnClickListener {
        val currentTime = System.currentTimeMillis()
        val spaceTime = currentTime - TimingConfig.INSTANCE.lastTime
        // The clock moved backwards: restart from the current time
        if (spaceTime < 0) {
            TimingConfig.INSTANCE.lastTime = System.currentTimeMillis()
        }
        WeLog.debug(
            "View.clickDelay",
            " lastClickTime = ${TimingConfig.INSTANCE.lastTime} ，" +
                    " currentTime = $currentTime spaceTime = $spaceTime , SPACE_TIME = ${TimingConfig.INSTANCE.interval}"
        )
        // The test is strict, so a click exactly interval ms later is dropped; after a backwards
        // clock jump spaceTime stays negative, so that click is dropped too.
        if (spaceTime > TimingConfig.INSTANCE.interval) {
            TimingConfig.INSTANCE.lastTime = System.currentTimeMillis()
            clickAction()
        }
    }
}
