package app.mesh

/** A skeleton's shared data, as an AnimationState drives it; the posed instance is a RenderResult. */
class Skeleton(val data: SkeletonData) {

    /** An animation playing on a track. */
    class Data(val trackIndex: Int, val animation: Animation, val loop: Boolean) {
        var time = 0f
    }

    /** Events of the animations an AnimationState plays. */
    interface SkeletonListener {
        fun onError(message: String?)

        fun onStart(data: Data?)

        fun onEnd(data: Data?)

        /** An animation reached its end; a looping one does so on every pass. */
        fun onComplete(data: Data?)

        fun onEvent(data: Data?, animation: Animation?)
    }
}
