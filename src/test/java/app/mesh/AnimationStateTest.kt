package app.mesh

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader

/** A skeleton file's bones take the pose of the animation a state plays, looping, and its listener hears of it. */
@RunWith(RobolectricTestRunner::class)
class AnimationStateTest {
    private val json = """{"skeleton":{"width":100,"height":200},
        "bones":[{"name":"root"},{"name":"arm","parent":"root","x":10}],
        "slots":[{"name":"s","bone":"arm","color":"ff000080"}],
        "animations":{"wave":{"bones":{"arm":{"rotate":[{"time":0,"angle":0},{"time":1,"value":90}],
        "translate":[{"time":0.5,"x":4,"y":2,"curve":"stepped"},{"time":1,"x":0,"y":0}]}}}}}"""

    @Test
    fun animationPosesBonesAndLoops() {
        val data = SkeletonJson(StringReader(json)).readSkeletonData("test.json")
        val skeleton = RenderResult(data)
        val state = AnimationState(Skeleton(data))
        val events = ArrayList<String>()
        state.addListener(object : Skeleton.SkeletonListener {
            override fun onError(message: String?) { events.add("error") }
            override fun onStart(data: Skeleton.Data?) { events.add("start") }
            override fun onEnd(data: Skeleton.Data?) { events.add("end") }
            override fun onComplete(data: Skeleton.Data?) { events.add("complete") }
            override fun onEvent(data: Skeleton.Data?, animation: Animation?) {}
        })
        state.setAnimation(0, "wave", true, 0f)
        state.setAnimation(0, "missing", true, 0f)
        skeleton.setPosition(1f, 2f)
        state.advance(0.5f)
        state.apply(skeleton)
        skeleton.update()
        val arm = skeleton.findBone("arm")!!
        assertEquals(45f, arm.rotation, 1e-3f)
        assertEquals(15f, arm.tx, 1e-3f)
        assertEquals(4f, arm.ty, 1e-3f)
        assertEquals(0.7071f, arm.c, 1e-3f)
        assertEquals(0.5f, skeleton.slots[0].color.a, 0.01f)
        state.advance(0.7f)
        state.apply(skeleton)
        assertEquals(18f, arm.rotation, 1e-3f)
        assertEquals(10f, arm.x, 0f)
        assertEquals(listOf("start", "error", "complete"), events)
    }
}
