/*
 * Application base that, at startup, initializes application info, lifecycle tracking and then
 * configuration helpers, and passes each later configuration change on to the configuration
 * helper.
 */
package com.heytap.colorfulengine.application

import android.app.Application
import android.content.res.Configuration
import config.ConfigUtil
import app.info.ApplicationUtil
import lifecycle2.ColorfulLifecycleManager

open class BaseApplication : Application() {

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ConfigUtil.onConfigurationChanged(this, newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        ApplicationUtil.initialize(this)
        ColorfulLifecycleManager.init(this)
        ConfigUtil.initialize(this)
    }
}
