/*
 * Resolves the DataStore file for a named preferences store, e.g. "settings" becomes
 * "settings.preferences_pb".
 */
package app.datastore.prefs

import android.content.Context
import datastore.getDataStoreFile
import java.io.File

fun Context.preferencesFile(name: String): File =
    getDataStoreFile("$name.preferences_pb")
