package render.mesh

/** A polygon that clips the slots drawn after it, up to and including [endSlot]. */
class ClippingAttachment(name: String, val endSlot: String?) : MeshRenderer(name)
