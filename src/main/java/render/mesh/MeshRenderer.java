package render.mesh;

import app.mesh.AffineTransform;
import app.mesh.RenderResult;
import app.mesh.WidgetInput;
import util.FloatList;

public abstract class MeshRenderer extends MeshBase
{
	private static int idCounter = 0;
	private final int handle;
	int[] indices;
	int vertexCount;
	float[] vertices;
	MeshRenderer owner;

	{
		// Ids wrap after 65536 and are shifted into bits 11 to 26, so the low 11 bits of a handle
		// are always zero; id 3 gives 6144.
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
		// Writes vertexEnd / 2 vertices, one every stride floats starting at offset; with offset
		// 0, vertexEnd 8 and stride 5 the loop stops at 20.
		int vertexOutEnd = offset + (vertexEnd >> 1) * stride;
		RenderResult result = widgetInput.result();
		FloatList particles = widgetInput.floats();
		float[] vertices = this.vertices;
		int[] indices = this.indices;

		if (indices == null) {
			// Without indices, vertices holds plain x,y pairs, and a non-empty particle list
			// replaces them wholesale.
			if (particles.size > 0) {
				vertices = particles.data;
			}
			AffineTransform that = widgetInput.transform();
			float tx = that.getTx();
			float ty = that.getTy();
			float na = that.getA();
			float nb = that.getB();
			float nc = that.getC();
			float nd = that.getD();

			while (offset < vertexOutEnd) {
				float x = vertices[vertexStart];
				float y = vertices[vertexStart + 1];

				vertexOut[offset] = x * na + y * nb + tx;
				vertexOut[offset + 1] = x * nc + y * nd + ty;
				offset += stride;
				vertexStart += 2;
			}
		} else {
			int mbB = 0;
			int skinIn = 0;
			int widgetInputEnd;

			// Skip the index and weight entries that belong to vertices before vertexStart
			for (widgetInputEnd = 0; widgetInputEnd < vertexStart; widgetInputEnd += 2) {
				// Each vertex in indices is a bone count followed by that many bone indices; for
				// {2,0,1,1,3} and vertexStart 2, mbB ends at 3 and skinIn at 2.
				int boneCount = indices[mbB];
				mbB += boneCount + 1;
				skinIn += boneCount;
			}
			Object[] transforms = result.getTransforms().items;

			if (particles.size == 0) {
				// vertices stores an x, y, weight triple per bone entry, so every skipped bone
				// entry moves the read position by three floats.
				int vertexIndex = skinIn * 3;

				while (offset < vertexOutEnd) {
					int boneIndex = indices[mbB++] + mbB;
					float tx = 0;
					float ty = 0;

					while (mbB < boneIndex) {
						AffineTransform tfB = (AffineTransform) transforms[indices[mbB++]];
						float vx = vertices[vertexIndex];
						float vy = vertices[vertexIndex + 1];
						float vw = vertices[vertexIndex + 2];
						tx += (vx * tfB.getA() + vy * tfB.getB() + tfB.getTx()) * vw;
						ty += (vx * tfB.getC() + vy * tfB.getD() + tfB.getTy()) * vw;
						vertexIndex += 3;
					}
					vertexOut[offset] = tx;
					vertexOut[offset + 1] = ty;
					offset += stride;
				}
			} else {
				float[] over = particles.data;
				// Particle offsets are x,y pairs per bone entry, so they advance by two while the
				// weighted triples advance by three.
				int vertexEndVy1 = skinIn << 1;
				int vertexIndexVx2 = skinIn * 3;

				while (offset < vertexOutEnd) {
					int vertexIndexVx2EndVy2 = indices[mbB++] + mbB;
					float tx = 0;
					float ty = 0;

					while (mbB < vertexIndexVx2EndVy2) {
						AffineTransform tfB = (AffineTransform) transforms[indices[mbB++]];
						float vx = vertices[vertexIndexVx2] + over[vertexEndVy1];
						float vy = vertices[vertexIndexVx2 + 1] + over[vertexEndVy1 + 1];
						float vw = vertices[vertexIndexVx2 + 2];
						tx += (vx * tfB.getA() + vy * tfB.getB() + tfB.getTx()) * vw;
						ty += (vx * tfB.getC() + vy * tfB.getD() + tfB.getTy()) * vw;
						vertexIndexVx2 += 3;
						vertexEndVy1 += 2;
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
