package app.mesh

import lifecycle.Disposable

/** Plays one animation per track on a skeleton and tells its listeners when they start, end and complete. */
class AnimationState(val skeleton: Skeleton) : Disposable {
    private val tracks = HashMap<Int, Skeleton.Data>()
    private val listeners = ArrayList<Skeleton.SkeletonListener>()

    fun addListener(listener: Skeleton.SkeletonListener) {
        listeners.add(listener)
    }

    /** Replaces the track's animation; [delay] seconds pass before it moves. */
    fun setAnimation(track: Int, name: String, loop: Boolean, delay: Float) {
        val animation = skeleton.data.findAnimation(name)
        if (animation == null) {
            listeners.forEach { it.onError("Animation not found: $name") }
            return
        }
        clearTrack(track)
        val entry = Skeleton.Data(track, animation, loop).apply { time = -delay }
        tracks[track] = entry
        listeners.forEach { it.onStart(entry) }
    }

    fun play(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop, 0f)

    fun clearTrack(track: Int) {
        tracks.remove(track)?.let { entry -> listeners.forEach { it.onEnd(entry) } }
    }

    fun clearTracks() {
        for (track in tracks.keys.toList()) clearTrack(track)
    }

    /** Moves every track [delta] seconds on; a pass over an animation's end completes it. */
    fun advance(delta: Float) {
        for (entry in tracks.values.toList()) {
            val duration = entry.animation.duration
            val before = entry.time
            entry.time += delta
            val completed = if (duration <= 0f) before < 0f && entry.time >= 0f
            else if (entry.loop) before >= 0f && (entry.time / duration).toInt() > (before / duration).toInt()
            else before < duration && entry.time >= duration
            if (completed) listeners.forEach { it.onComplete(entry) }
        }
    }

    /** Poses [result] from its setup pose with every track's animation at its time. */
    fun apply(result: RenderResult?) {
        result ?: return
        result.setToSetupPose()
        for (entry in tracks.values.sortedBy { it.trackIndex }) {
            if (entry.time < 0f) continue
            val duration = entry.animation.duration
            val time = if (entry.loop && duration > 0f) entry.time % duration else minOf(entry.time, duration)
            entry.animation.apply(result, time)
        }
    }

    override fun dispose() {
        listeners.clear()
    }
}
