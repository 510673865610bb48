/*
 * Plays sounds requested by start intents that carry a SoundCommand parcelable under "command",
 * and stops all sound when the screen turns off. onCreate builds the SoundManager before it
 * registers the screen-off receiver, because the receiver calls stopAll on it. Each onStartCommand
 * turns the command into SoundOptions and passes them to playSound. onDestroy stops all sounds and
 * unregisters the receiver. Every start returns START_STICKY, and the service offers no binding.
 */
package com.heytap.widgetengine.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import com.heytap.widgetengine.cmd.SoundCommand
import com.heytap.widgetengine.util.WeLog
import statistics.StatisticsUtils
import java.io.IOException

class BackgroundSoundService : Service() {
    companion object {
        private const val TAG: String = "BackgroundSoundService"
    }

    /**
     * Null while no receiver is registered, including after a failed registration, so onDestroy
     * only unregisters a receiver that was actually registered.
     */
    private var screenOffReceiver: BroadcastReceiver? = null
    private lateinit var soundManager: SoundManager

    private fun registerScreenOffReceiver() {
        // This guard prevents a second receiver from being registered if the method runs again
        // while one already exists.
        if (screenOffReceiver == null) {
            screenOffReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (Intent.ACTION_SCREEN_OFF == intent.getAction()) {
                        WeLog.debug(TAG, "screen off onReceive stopSound")
                        soundManager.stopAll()
                    }
                }
            }
            try {
                applicationContext.registerReceiver(
                    screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF)
                )
            } catch (e: Exception) {
                // Clearing the field after a failed registration keeps onDestroy from
                // unregistering a receiver that was never registered.
                screenOffReceiver = null
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        WeLog.debug(TAG, "BackgroundSoundService onCreate")
        // Must be assigned before registerScreenOffReceiver, because a screen-off broadcast calls
        // soundManager.stopAll.
        soundManager = SoundManager(applicationContext)
        registerScreenOffReceiver()
    }

    override fun onDestroy() {
        soundManager.stopAll()
        if (screenOffReceiver != null) {
            try {
                applicationContext.unregisterReceiver(screenOffReceiver)
            } catch (e: Exception) {
                // failures to unregister are ignored
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        WeLog.debug(TAG, "BackgroundSoundService onStartCommand " + startId)
        // On API 33 and later the typed overload is used; older versions read an untyped
        // Parcelable, and the safe cast gives null for any other type.
        val cmd = if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) intent?.getParcelableExtra<SoundCommand>(
            "command", SoundCommand::class.java
        ) else intent?.getParcelableExtra<Parcelable>("command") as? SoundCommand
        // A sticky restart's null intent, or an intent without a SoundCommand is ignored, and the service still stays sticky.
        if (cmd == null) return START_STICKY
        try {
            val options = SoundManager.SoundOptions(
                cmd.sound, cmd.keepCur, cmd.loop, cmd.volume, cmd.status
            )
            WeLog.debug(TAG, "playSound " + options)
            soundManager.playSound(options, null)
        } catch (e: IOException) {
            e.printStackTrace()
            StatisticsUtils.sendInteractEventNoTheme(
                "sound_command_error", ("SoundCommand play failed! sound: " + cmd.sound + ", err: " + e
                    .message)
            )
        }
        return START_STICKY
    }
}
