/*
 * Describes a parcelable vibration command that either plays a pulse pattern or cancels vibration.
 * execute2 gets the vibrator through VibratorManager on API 31 and later, or through the legacy
 * Vibrator service before that. In both branches a start request first asks shouldVibrate whether
 * the current ringer settings allow it, while a stop request cancels unconditionally. The parcel
 * methods and ParcelCreator share one fixed field order.
 */
package com.heytap.widgetengine.cmd

import android.content.Context
import android.media.AudioManager
import android.os.Parcel
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot

/**
 * handle vibrate
 */
class VibrateCommand(
    private val spacetime: Long,
    private val duration: Long,
    private val loop: Boolean,
    private val condition: String,
    private val stop: Boolean
) : WidgetCommand {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VibrateCommand> = ParcelCreator()
    }

    /**
     * 根据 Ringer mode, Vibrate mode 判定是否需要震动
     * @param context 上下文
     * @return 如果处于震动模式，或处于响铃模式且开启了响铃时震动，返回 true, 否则 false.
     */
    private fun shouldVibrate(context: Context): Boolean {
        // Beyond the rule above, normal mode also requires a non-zero ring stream volume, and a
        // missing vibrate-when-ringing setting counts as 0, meaning off.
        val audioManager = context.applicationContext
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT) {
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                return true
            } else if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                val value = Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.VIBRATE_WHEN_RINGING,
                    0
                )
                if (1 == value)
                    return true
            }
        }
        return false
    }

    /**
     * Execute vibration. 如果[stop]为false, 则会根据 [shouldVibrate]判定，是否需要震动; 如果为true，
     * 则会直接取消震动。
     */
    override fun execute2(context: RenderContext, root: ScreenElementRoot?, appWidgetId: Int): DelayedCommand? {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val vibratorManager =
                context.sdkContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            val vibrator = vibratorManager.defaultVibrator
            if (!stop) {
                if (shouldVibrate(context.sdkContext)) {
                    // The pattern waits 0 ms, vibrates for duration ms, then pauses for spacetime
                    // ms; duration 200 and spacetime 100 give 200 ms on and 100 ms off. Repeat
                    // index 0 loops the whole pattern until cancel, while -1 plays it once.
                    vibrator.vibrate(
                        VibrationEffect.createWaveform(
                            longArrayOf(0, duration, spacetime), if (loop) 0 else -1
                        )
                    )
                }
            } else {
                // Cancel runs without the ringer check, so a looping pattern can be stopped even
                // when shouldVibrate would now return false.
                vibrator.cancel()
            }
        } else {
            val vibrator =
                context.sdkContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (!stop) {
                if (shouldVibrate(context.sdkContext)) {
                    // Uses the same pattern and repeat rule as the API 31 branch, through the
                    // older Vibrator call.
                    vibrator.vibrate(longArrayOf(0, duration, spacetime), if (loop) 0 else -1)
                }
            } else {
                vibrator.cancel()
            }
        }
        return null
    }


    override fun describeContents() = 0

    /**
     * Booleans are written as 1 or 0, and the order spacetime, duration, loop, condition, stop
     * must match ParcelCreator.
     */
    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeLong(spacetime)
        parcel.writeLong(duration)
        parcel.writeInt(if (loop) 1 else 0)
        parcel.writeString(condition)
        parcel.writeInt(if (stop) 1 else 0)
    }

    override fun toString(): String {
        return "VibratorCommand(spacetime=$spacetime, duration=$duration, loop=$loop, condition=$condition, stop=$stop)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VibrateCommand) return false

        if (spacetime != other.spacetime) return false
        if (duration != other.duration) return false
        if (loop != other.loop) return false
        if (condition != other.condition) return false
        if (stop != other.stop) return false

        return true
    }

    override fun hashCode(): Int {
        var result = spacetime.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + (if (loop) 1 else 0)
        result = 31 * result + condition.hashCode()
        result = 31 * result + (if (stop) 1 else 0)
        return result
    }

    class ParcelCreator : Parcelable.Creator<VibrateCommand> {
        override fun createFromParcel(source: Parcel): VibrateCommand {
            // Arguments are evaluated left to right, so the reads follow the write order; any
            // non-zero int reads as true.
            return VibrateCommand(
                source.readLong(), source.readLong(), source.readInt() != 0,
                source.readString()!!, source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<VibrateCommand?> {
            return arrayOfNulls(size)
        }

    }
}
