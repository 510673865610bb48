package app.mesh

import graphics.Color
import render.mesh.MeshBase
import util.FloatList

/** A slot of a posed skeleton: the bone it hangs on, its colour and the attachment it shows. */
class WidgetInput(val data: SkeletonData.SlotData, @JvmField val bone: AffineTransform, private val skeleton: RenderResult) {
    val color = Color()
    var attachment: MeshBase? = null
    private val deform = FloatList()

    init {
        setToSetupPose()
    }

    fun getBone(): AffineTransform = bone

    fun transform(): AffineTransform = bone

    fun result(): RenderResult = skeleton

    /** Vertex offsets that replace a mesh's own; empty, as no deform timeline is read. */
    fun floats(): FloatList = deform

    fun setToSetupPose() {
        color.set(data.color)
        attachment = data.attachmentName?.let { skeleton.skeletonData.findAttachment(data.index, it) }
    }
}
