/*
 * Draws one four-vertex quad as a triangle strip: the constructor loads position and
 * texture-coordinate vertices into a mesh, render binds it to the shader, draws and unbinds, and
 * dispose frees it. The debug flag picks Mesh instead of UnindexedMesh.
 */
package graphics;

import android.opengl.GLES20;

import lifecycle.Disposable;

import shader.ShaderProgram;
import gl.buffer.UnindexedMesh;
import gl.buffer.VertexAttribute;
import gl.buffer.Mesh;
import gl.buffer.Mesh2;

public class QuadDrawer implements Disposable {
	protected Mesh2 mesh;

	public QuadDrawer (float[] vertices, boolean debug) {
		// Both variants hold 4 vertices with a position and texture coordinates
		if (debug) {
			mesh = new Mesh(true,
							4, new VertexAttribute[] {VertexAttribute.position(),
							VertexAttribute.texCoords(0)});
		}else {
			mesh = new UnindexedMesh(4,
									 new VertexAttribute[] {VertexAttribute.position(),
									 VertexAttribute.texCoords(0)});
		}

		mesh.setVertices(vertices, 0, vertices.length);
	}

	@Override
	public void dispose () {
		mesh.dispose();
	}

	public void render (ShaderProgram shaderProgram) {
		mesh.bind(shaderProgram);
		// Four strip vertices form two triangles, (0,1,2) and (1,2,3).
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		mesh.unbind(shaderProgram);
	}
}
