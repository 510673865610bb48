/*
 * Describes a parcelable sound-playing command and the process-wide playback state it uses. The
 * companion holds one SoundManager and one screen-off receiver shared by every instance. play
 * initialises them on first use and forwards sound, keepCur, loop, volume and status as
 * SoundOptions. playWithActivity adds a callback that runs the nested start or stop commands on a
 * result of 1 or 0, while execute2 and stopSound play without one. Nested commands travel through
 * the parcel as counted lists, so writeToParcel and ParcelCreator must stay in step.
 */
package com.heytap.widgetengine.cmd

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.service.SoundManager
import java.lang.ref.WeakReference

class SoundCommand(
    val sound: String,
    val volume: Float,
    val loop: Boolean,
    val keepCur: Boolean,
    val status: Int,
    val startCommands: List<WidgetCommand?> = emptyList(),
    val stopCommands: List<WidgetCommand?> = emptyList()
) : WidgetCommand {

    companion object {
        /**
         * Shared by all instances and created once per process by init. It stays null until init
         * runs, so preloadDir does nothing before the first play.
         */
        private var commandService: SoundManager? = null

        @JvmField
        val CREATOR: Parcelable.Creator<SoundCommand> = ParcelCreator()

        /**
         * Kept so init registers at most one receiver. It is reset to null when registration
         * fails, so a later init tries again.
         */
        private var screenOffReceiver: BroadcastReceiver? = null

        fun init(appContext: Context) {
            if (commandService == null) commandService = SoundManager(appContext)

            if (screenOffReceiver == null) {
                screenOffReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (Intent.ACTION_SCREEN_OFF == intent?.action) {
                            commandService?.stopAll()
                        }
                    }

                }

                try {
                    appContext.registerReceiver(screenOffReceiver, IntentFilter().apply {
                        addAction(Intent.ACTION_SCREEN_OFF)
                    })
                } catch (ex: Exception) {
                    screenOffReceiver = null
                }
            }
        }

        fun play(context: RenderContext, command: SoundCommand, callback: SoundManager.PlayCallback?) {
            if (commandService == null) {
                // The lock is a string literal, which the JVM interns, so all callers share it;
                // init's own null checks keep a second call from recreating the manager.
                synchronized("SoundCommand") {
                    init(context.sdkContext)
                }
            }

            commandService?.playSound(SoundManager.SoundOptions(
                command.sound,
                command.keepCur,
                command.loop,
                command.volume,
                command.status
            ), callback)
        }

        fun preloadDir(dirPath: String) {
            commandService?.stopByPrefix(dirPath)
        }
    }

    override fun execute2(
        context: RenderContext,
        root: ScreenElementRoot?,
        appWidgetId: Int
    ): DelayedCommand? {
        play(context, this, null)
        return null
    }

    fun playWithActivity(
        context: RenderContext,
        root: ScreenElementRoot?,
        appWidgetId: Int,
        activity: Activity,
    ): DelayedCommand? {
        // A callback is built only when there are nested commands to run; with both lists empty,
        // playback gets none.
        val callback: SoundManager.PlayCallback? = if (startCommands.isEmpty() and stopCommands.isEmpty()) {
            null
        } else {
            // Weak references keep a pending callback from holding the Activity or root alive. If
            // the Activity is gone when the result arrives, nothing runs, and a collected root is
            // passed on as null.
            val activityRef = WeakReference<Activity>(activity)
            val rootRef = if (root != null) WeakReference<ScreenElementRoot>(root) else null
            object : SoundManager.PlayCallback {
                override fun onResult(result: Int) {
                    activityRef.get()?.also { activity ->
                        val command = this@SoundCommand
                        // Result 1 runs startCommands and 0 runs stopCommands; any other result is
                        // ignored.
                        when (result) {
                            1 -> {
                                command.startCommands.forEach {
                                    // BasicCommand acts only through execute with an Activity, so
                                    // it is routed there; other commands use execute2. Null
                                    // entries are skipped, and any returned DelayedCommand values
                                    // are dropped.
                                    if (it is BasicCommand) {
                                        it.execute(activity, rootRef?.get(), appWidgetId)
                                    } else {
                                        it?.execute2(context, rootRef?.get(), appWidgetId)
                                    }
                                }
                            }

                            0 -> {
                                command.stopCommands.forEach {
                                    if (it is BasicCommand) {
                                        it.execute(activity, rootRef?.get(), appWidgetId)
                                    } else {
                                        it?.execute2(context, rootRef?.get(), appWidgetId)
                                    }
                                }
                            }
                        }
                    }
                }

                /**
                 * The key is the Activity's hash code as text, or "null" once the Activity has
                 * been collected.
                 */
                override fun getKey(): String =
                    "${activityRef.get()?.hashCode()}"
            }
        }
        play(context, this, callback)
        return null
    }

    fun stopSound(context: RenderContext) {
        // Replays the same sound with loop off, keepCur on and status -1; how that status is
        // handled is up to SoundManager.
        val command = SoundCommand(sound, volume, false, true, -1)
        play(context, command, null)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(sound)
        out.writeFloat(volume)
        out.writeInt(if (loop) 1 else 0)
        out.writeInt(if (keepCur) 1 else 0)
        out.writeInt(status)
        // Each list is written as its size followed by its entries, and the reader uses that size
        // to know how many entries to read back.
        out.writeInt(startCommands.size)
        startCommands.forEach {
            out.writeParcelable(it, flags)
        }
        out.writeInt(stopCommands.size)
        stopCommands.forEach {
            out.writeParcelable(it, flags)
        }
    }

    class ParcelCreator : Parcelable.Creator<SoundCommand> {
        override fun newArray(size: Int): Array<SoundCommand?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): SoundCommand {
            val sound = parcel.readString()!!
            val volume = parcel.readFloat()
            val loop = parcel.readInt()
            val keepCur = parcel.readInt()
            val status = parcel.readInt()

            val startCommandSize = parcel.readInt()
            // Entries are read with this class's loader. A null entry written by writeParcelable
            // comes back as null, so list positions are kept.
            val startCommands = ArrayList<WidgetCommand?>(startCommandSize).apply {
                for (i in 0 until startCommandSize) {
                    add(
                        parcel.readParcelable(SoundCommand::class.java.classLoader)
                    )
                }
            }
            val stopCommandSize = parcel.readInt()
            val stopCommands = ArrayList<WidgetCommand?>(stopCommandSize).apply {
                for (i in 0 until stopCommandSize) {
                    add(
                        parcel.readParcelable(SoundCommand::class.java.classLoader)
                    )
                }
            }
            // Booleans were written as 1 or 0 ints, so any non-zero value reads as true.
            return SoundCommand(
                sound,
                volume,
                loop != 0,
                keepCur != 0,
                status,
                startCommands,
                stopCommands
            )
        }
    }

    override fun toString(): String {
        return "SoundCommand(sound=$sound, volume=$volume, loop=$loop, keepCur=$keepCur, status=$status, startCommands=$startCommands, stopCommands=$stopCommands)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SoundCommand) return false

        if (sound != other.sound) return false
        if (volume.compareTo(other.volume) != 0) return false
        if (loop != other.loop) return false
        if (keepCur != other.keepCur) return false
        if (status != other.status) return false
        if (startCommands != other.startCommands) return false
        if (stopCommands != other.stopCommands) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sound.hashCode()
        result = 31 * result + volume.hashCode()
        result = 31 * result + (if (loop) 1 else 0)
        result = 31 * result + (if (keepCur) 1 else 0)
        result = 31 * result + status
        result = 31 * result + startCommands.hashCode()
        result = 31 * result + stopCommands.hashCode()
        return result
    }
}
