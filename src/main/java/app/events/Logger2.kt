/*
 * Sends warn, info and debug calls through a replaceable EventSink whose default implementation
 * writes to android.util.Log at a matching level, but only while the private enabled flag is true.
 * error skips the sink and writes to Log.e directly.
 */
package app.events

import android.util.Log

class Logger2 {

    companion object LogFacade {
        /**
         * The default sink maps onVariableSet to Log.w, onVariableChanged to Log.i and
         * onVariableRemoved to Log.d. Assigning a new sink reroutes warn, info and debug, and the
         * enabled check then applies only if the new sink does its own gating.
         */
        var delegate: EventSink = object : EventSink {
            override fun onVariableSet(tag: String, msg: String) {
                if (enabled) {
                    Log.w(tag, msg)
                }
            }

            override fun onVariableChanged(tag: String, msg: String) {
                if (enabled) {
                    Log.i(tag, msg)
                }
            }

            override fun onVariableRemoved(tag: String, msg: String) {
                if (enabled) {
                    Log.d(tag, msg)
                }
            }
        }

        private var enabled: Boolean = true

        fun warn(tag: String, msg: String) {
            delegate.onVariableSet(tag, msg)
        }
        fun info(tag: String, msg: String) {
            delegate.onVariableChanged(tag, msg)
        }
        fun debug(tag: String, msg: String) {
            delegate.onVariableRemoved(tag, msg)
        }
        /** Straight to Log.e, gated by enabled: the sink has no error level. */
        fun error(tag: String, msg: String) {
            if (enabled) {
                Log.e(tag, msg)
            }
        }
    }
}
