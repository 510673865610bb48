/*
 * Hooks run on application create and terminate; onCreate defaults to nothing.
 */
package app.lifecycle

import android.app.Application

interface AppLifecycleCallback {
    fun onCreate(application: Application) {}
    fun onTerminate(application: Application)
}
