/*
 * Forwards Logger2 info, debug and error calls to android.util.Log at the matching priority.
 */
package logging

import android.util.Log

// 具体实现日志类（AndroidLogger）
class AndroidLogger : Logger2 {

    override fun info(tag: String, msg: String) {
        Log.i(tag, msg)

    }

    override fun debug(tag: String, msg: String) {
        Log.d(tag, msg)

    }

    override fun error(tag: String, msg: String) {
        Log.e(tag, msg)

    }
}
