/*
 * Finishes the permission activity and removes its task each time it stops.
 */
package com.heytap.colorfulengine

import app.common.LogUtils

open class FlipRequestPermissionActivity : RequestPermissionActivity() {

    companion object {
        private const val TAG = "FlipRequestPermissionActivity"
    }

    override fun onStop() {
        super.onStop()
        LogUtils.debug(TAG, "onStop: ")
        finishAndRemoveTask()
    }
}
