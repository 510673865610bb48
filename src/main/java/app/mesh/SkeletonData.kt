package app.mesh

import graphics.Color
import render.mesh.MeshBase

/** What a skeleton file holds: size, bones, slots, the default skin's attachments and animations. */
class SkeletonData(val width: Float, val height: Float) {
    class BoneData(val index: Int, val name: String, val parent: BoneData?) {
        var x = 0f
        var y = 0f
        var rotation = 0f
        var scaleX = 1f
        var scaleY = 1f
        var shearX = 0f
        var shearY = 0f
    }

    class SlotData(val index: Int, val name: String, val boneData: BoneData) {
        val color = Color()
        var attachmentName: String? = null
    }

    val bones = ArrayList<BoneData>()
    val slots = ArrayList<SlotData>()
    val animations = ArrayList<Animation>()

    /** Per slot index, attachments by name. */
    private val attachments = HashMap<Int, HashMap<String, MeshBase>>()

    fun addAttachment(slotIndex: Int, name: String, attachment: MeshBase) {
        attachments.getOrPut(slotIndex) { HashMap() }[name] = attachment
    }

    fun findAttachment(slotIndex: Int, name: String): MeshBase? = attachments[slotIndex]?.get(name)

    fun findBone(name: String): BoneData? = bones.firstOrNull { it.name == name }

    fun findSlot(name: String): SlotData? = slots.firstOrNull { it.name == name }

    fun findAnimation(name: String): Animation? = animations.firstOrNull { it.name == name }
}
