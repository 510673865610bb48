/*
 * Holds a mesh's vertex data and bone index list and writes transformed 2D positions into an
 * output array at a chosen offset and stride. Unweighted meshes apply one affine transform from
 * the widget input to x,y pairs. Weighted meshes sum each bone's transform of its own local
 * position, scaled by that bone's weight. A non-empty deform list either replaces the plain
 * vertices or is added as offsets to the weighted ones. Each instance also takes a handle from a
 * shared counter and starts as its own owner.
 */
package render.mesh;

import app.mesh.AffineTransform;
import app.mesh.RenderResult;
import app.mesh.WidgetInput;
import util.FloatList;

public abstract class MeshRenderer extends MeshBase
{
	/**
	 * Shared by all instances; nextId is synchronized, so constructions on several threads never
	 * receive the same raw id.
	 */
	private static int idCounter = 0;
	private final int handle;
	/**
	 * When null the mesh is unweighted; otherwise each vertex has a bone count followed by that
	 * many indices into the result's transforms.
	 */
	int[] indices;
	int vertexCount;
	/**
	 * Holds x,y pairs when unweighted, and x,y,weight triples per bone entry when weighted.
	 */
	float[] vertices;
	MeshRenderer owner;

	{
		// Keeps the low 16 bits of the id and shifts them left by 11, so id 3 gives 6144; ids that
		// differ by a multiple of 65536 share a handle.
		this.handle = (nextId() & 0xFFFF) << 11;
		this.owner = this;
	}

	public MeshRenderer(String name) {
		super(name);
	}

	private static synchronized int nextId() {
		return (idCounter++);
	}

	public void transformVertices(WidgetInput widgetInput, int vertexStart, int vertexEnd, float[] vertexOut, int offset, int stride) {
		// vertexEnd counts floats, two per vertex, so half of it is the number of vertices
		// written. With vertexEnd 8, offset 0 and stride 4, the loop stops at 16 after four
		// vertices.
		int vertexOutEnd = offset + (vertexEnd >> 1) * stride;
		RenderResult result = widgetInput.result();
		FloatList deform = widgetInput.floats();
		float[] vertices = this.vertices;
		int[] indices = this.indices;

		if (indices == null) {
			// Without indices, vertices holds plain x,y pairs, and a non-empty deform list
			// replaces them wholesale.
			if (deform.size > 0) {
				vertices = deform.data;
			}
			AffineTransform transform = widgetInput.transform();
			float tx = transform.getTx();
			float ty = transform.getTy();
			float na = transform.getA();
			float nb = transform.getB();
			float nc = transform.getC();
			float nd = transform.getD();

			while (offset < vertexOutEnd) {
				float x = vertices[vertexStart];
				float y = vertices[vertexStart + 1];

				// Affine map: x' = a*x + b*y + tx and y' = c*x + d*y + ty.
				vertexOut[offset] = x * na + y * nb + tx;
				vertexOut[offset + 1] = x * nc + y * nd + ty;
				offset += stride;
				vertexStart += 2;
			}
		} else {
			int boneListIndex = 0;
			int skippedBones = 0;
			int vertex;

			// Skip the index and weight entries that belong to vertices before vertexStart
			for (vertex = 0; vertex < vertexStart; vertex += 2) {
				// Each vertex in indices is a bone count followed by that many bone indices; for
				// {2,0,1,1,3} and vertexStart 2, boneListIndex ends at 3 and skippedBones at 2.
				int boneCount = indices[boneListIndex];
				boneListIndex += boneCount + 1;
				skippedBones += boneCount;
			}
			// Bone indices taken from the indices array select entries here, and each entry is
			// cast to AffineTransform.
			Object[] transforms = result.getTransforms().items;

			if (deform.size == 0) {
				// Weight data uses three floats per bone entry, so each skipped bone entry moves
				// the start by three.
				int vertexIndex = skippedBones * 3;

				while (offset < vertexOutEnd) {
					// The count is read first and the already advanced index is added to it. For
					// {2,0,1} starting at 0, boneEnd is 3 and the bones read are indices[1] and
					// indices[2].
					int boneEnd = indices[boneListIndex++] + boneListIndex;
					float tx = 0;
					float ty = 0;

					while (boneListIndex < boneEnd) {
						AffineTransform bone = (AffineTransform) transforms[indices[boneListIndex++]];
						float vx = vertices[vertexIndex];
						float vy = vertices[vertexIndex + 1];
						float vw = vertices[vertexIndex + 2];
						// Each bone maps the vertex's position local to that bone, and the results
						// are summed, each scaled by its weight vw.
						tx += (vx * bone.getA() + vy * bone.getB() + bone.getTx()) * vw;
						ty += (vx * bone.getC() + vy * bone.getD() + bone.getTy()) * vw;
						vertexIndex += 3;
					}
					vertexOut[offset] = tx;
					vertexOut[offset + 1] = ty;
					offset += stride;
				}
			} else {
				float[] deformValues = deform.data;
				// Deform stores two offset floats per bone entry, so it advances by two where the
				// weight data advances by three.
				int deformIndex = skippedBones << 1;
				int vertexIndex = skippedBones * 3;

				while (offset < vertexOutEnd) {
					int boneEnd = indices[boneListIndex++] + boneListIndex;
					float tx = 0;
					float ty = 0;

					while (boneListIndex < boneEnd) {
						AffineTransform bone = (AffineTransform) transforms[indices[boneListIndex++]];
						// The deform offsets are added to the bone-local position before the
						// bone's transform, not to the final result.
						float vx = vertices[vertexIndex] + deformValues[deformIndex];
						float vy = vertices[vertexIndex + 1] + deformValues[deformIndex + 1];
						float vw = vertices[vertexIndex + 2];
						tx += (vx * bone.getA() + vy * bone.getB() + bone.getTx()) * vw;
						ty += (vx * bone.getC() + vy * bone.getD() + bone.getTy()) * vw;
						vertexIndex += 3;
						deformIndex += 2;
					}
					vertexOut[offset] = tx;
					vertexOut[offset + 1] = ty;
					offset += stride;
				}
			}
		}
	}

	public int[] getIndices() {
		return this.indices;
	}

	public MeshRenderer getOwner() {
		return this.owner;
	}

	public int getHandle() {
		return this.handle;
	}

	public float[] getVertices() {
		return this.vertices;
	}

	public int getVertexCount() {
		return this.vertexCount;
	}

	public void setIndices(int[] indices) {
		this.indices = indices;
	}

	public void setOwner(MeshRenderer owner) {
		this.owner = owner;
	}

	public void setVertices(float[] vertices) {
		this.vertices = vertices;
	}

	public void setVertexCount(int vertexCount) {
		this.vertexCount = vertexCount;
	}
}
