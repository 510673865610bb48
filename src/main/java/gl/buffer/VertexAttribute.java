package gl.buffer;

/** One vertex attribute: how many floats it takes and the shader attribute name it feeds. */
public class VertexAttribute {
    public final int numComponents;
    public final String alias;

    public VertexAttribute(int numComponents, String alias) {
        this.numComponents = numComponents;
        this.alias = alias;
    }

    public static VertexAttribute position() {
        return new VertexAttribute(3, "a_position");
    }

    public static VertexAttribute texCoords(int unit) {
        return new VertexAttribute(2, "a_texCoord" + unit);
    }
}
