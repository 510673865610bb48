/*
 * Receiver of named value changes; update drops target and index and forwards to notifyValue.
 */
package animation2

import com.oplus.vfxsdk.common.UpdateTarget

interface ValueUpdater {

    fun notifyValue(key: String, value: Any)

    fun update(target: UpdateTarget?, key: String, value: Any, index: Int) {
        notifyValue(key, value)
    }
}
