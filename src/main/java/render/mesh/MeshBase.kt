package render.mesh

/** Something a skeleton slot can show, known by its [name] in the skin. */
abstract class MeshBase(val name: String)
