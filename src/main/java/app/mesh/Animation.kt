package app.mesh

import graphics.Color

/**
 * A named animation: timelines of keyed values over [duration] seconds. Between two keys a value
 * moves linearly, or holds when the first key is stepped.
 */
class Animation(val name: String, val timelines: List<Timeline>, val duration: Float) {

    /** Poses [skeleton] at [time] seconds, on top of its setup pose. */
    fun apply(skeleton: RenderResult, time: Float) {
        for (timeline in timelines) timeline.apply(skeleton, time)
    }

    /** One key: its time, its values and whether the value holds until the next key. */
    class Key(val time: Float, val values: FloatArray, val stepped: Boolean, val name: String? = null)

    abstract class Timeline(val target: Int, val keys: List<Key>) {
        abstract fun apply(skeleton: RenderResult, time: Float)

        /** The keyed values at [time]: before the first key nothing, after the last the last. */
        protected fun valuesAt(time: Float): FloatArray? {
            if (keys.isEmpty() || time < keys[0].time) return null
            val next = keys.indexOfFirst { it.time > time }
            if (next == -1) return keys.last().values
            val key = keys[next - 1]
            if (key.stepped) return key.values
            val to = keys[next]
            val t = (time - key.time) / (to.time - key.time)
            return FloatArray(key.values.size) { key.values[it] + (to.values[it] - key.values[it]) * t }
        }
    }

    class RotateTimeline(bone: Int, keys: List<Key>) : Timeline(bone, keys) {
        override fun apply(skeleton: RenderResult, time: Float) {
            val v = valuesAt(time) ?: return
            val bone = skeleton.bones[target]
            bone.rotation = bone.data.rotation + v[0]
        }
    }

    class TranslateTimeline(bone: Int, keys: List<Key>) : Timeline(bone, keys) {
        override fun apply(skeleton: RenderResult, time: Float) {
            val v = valuesAt(time) ?: return
            val bone = skeleton.bones[target]
            bone.x = bone.data.x + v[0]
            bone.y = bone.data.y + v[1]
        }
    }

    class ScaleTimeline(bone: Int, keys: List<Key>) : Timeline(bone, keys) {
        override fun apply(skeleton: RenderResult, time: Float) {
            val v = valuesAt(time) ?: return
            val bone = skeleton.bones[target]
            bone.scaleX = bone.data.scaleX * v[0]
            bone.scaleY = bone.data.scaleY * v[1]
        }
    }

    class ColorTimeline(slot: Int, keys: List<Key>) : Timeline(slot, keys) {
        override fun apply(skeleton: RenderResult, time: Float) {
            val v = valuesAt(time) ?: return
            skeleton.slots[target].color.set(Color(v[0], v[1], v[2], v[3]))
        }
    }

    class AttachmentTimeline(slot: Int, keys: List<Key>) : Timeline(slot, keys) {
        override fun apply(skeleton: RenderResult, time: Float) {
            if (keys.isEmpty() || time < keys[0].time) return
            val key = keys.last { it.time <= time }
            val slot = skeleton.slots[target]
            slot.attachment = key.name?.let { skeleton.skeletonData.findAttachment(target, it) }
        }
    }
}
