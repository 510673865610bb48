package gl.buffer;

/** A static mesh of [maxVertices] vertices drawn without indices. */
public class UnindexedMesh extends Mesh2 {
    public UnindexedMesh(int maxVertices, VertexAttribute[] attributes) {
        super(true, attributes);
    }
}
