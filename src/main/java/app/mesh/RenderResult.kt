package app.mesh

import graphics.Color

/** A posed instance of [skeletonData]: its bones and slots in draw order, placed at x, y and scaled. */
class RenderResult(val skeletonData: SkeletonData) {
    val bones = ArrayList<AffineTransform>()
    val slots = ArrayList<WidgetInput>()
    val color = Color()
    var x = 0f
    var y = 0f
    var scaleX = 1f
    var scaleY = 1f

    /** The bones as an array, in the order the skeleton file lists them. */
    class Transforms(@JvmField val items: Array<Any?>)

    private val transforms: Transforms

    init {
        for (boneData in skeletonData.bones) {
            bones.add(AffineTransform(boneData, boneData.parent?.let { bones[it.index] }))
        }
        for (slotData in skeletonData.slots) {
            slots.add(WidgetInput(slotData, bones[slotData.boneData.index], this))
        }
        transforms = Transforms(bones.toArray())
        update()
    }

    fun getTransforms(): Transforms = transforms

    fun findBone(name: String): AffineTransform? = bones.firstOrNull { it.data.name == name }

    fun findSlot(name: String): WidgetInput? = slots.firstOrNull { it.data.name == name }

    fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun setScale(scaleX: Float, scaleY: Float) {
        this.scaleX = scaleX
        this.scaleY = scaleY
    }

    fun setToSetupPose() {
        for (bone in bones) bone.setToSetupPose()
        for (slot in slots) slot.setToSetupPose()
    }

    /** Derives every bone's world transform; parents come before their children in the file. */
    fun update() {
        for (bone in bones) bone.updateWorldTransform(this)
    }
}
