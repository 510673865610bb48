package app.datastore

import android.content.Intent

/** Told when device or time data changed (intent null for the hourly tick). */
interface UpdateListener {
    fun onUpdate(intent: Intent?)
}
