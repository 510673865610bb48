/*
 * Holds up to capacity point particles in a float array, eight floats each, mirrored into a GPU
 * mesh whose attributes are position (3 floats), start, speed random, alpha, random and size.
 * addParticle writes into the next ring slot, overwriting the oldest once all slots are used, and
 * uploads only that slot. render draws the first count vertices as points. The whole array is
 * uploaded once at construction, so slots not yet written hold zeros.
 */
package pelnefen;

import android.opengl.GLES20;

import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;

import app.graphics.math.MathUtils;
import app.graphics.math.Vector3;

import lifecycle.Disposable;

public class DustBatch implements Disposable {
   private final Mesh mesh;
   private final float[] data;
   /**
    * Slot that the next particle goes to, always in 0..capacity-1.
    */
   private int writeIndex;
   /**
    * Slots written so far, capped at capacity; render draws this many points.
    */
   private int count;
   private final int capacity;

   public DustBatch(int capacity) {
      // Eight floats per particle: three for position, then start, speed random, alpha, random and
      // size.
      this.data = new float[capacity * 8];
      int length = this.data.length;
      VertexAttribute[] attributes = new VertexAttribute[]{new VertexAttribute(3, "a_position"), new VertexAttribute(1, "a_start"), new VertexAttribute(1, "a_speed_random"), new VertexAttribute(1, "a_alpha"), new VertexAttribute(1, "a_random"), new VertexAttribute(1, "a_size")};
      this.mesh = new Mesh(true, length, attributes);
      // Uploads the zero-filled array once, so the mesh holds all capacity slots before any
      // particle is added.
      this.mesh.setVertices(this.data, 0, this.data.length);
      this.capacity = capacity;
   }

   @Override
   public void dispose() {
      this.mesh.dispose();
   }

   // Writes one particle (8 floats) into the ring buffer, overwriting the oldest once full.
   public void addParticle(Vector3 position, float start, float speedRandom, float alpha, float randomValue) {
      int index = this.writeIndex;
      int offset = index * 8;
      this.writeIndex = index + 1;
      if (this.count < this.capacity) {
         ++this.count;
      }

      // With capacity 1000, writing slot 999 wraps writeIndex to 0, so the next call overwrites
      // the first particle.
      if (this.writeIndex >= this.capacity) {
         this.writeIndex = 0;
      }

      float[] values = this.data;
      values[offset] = position.x;
      values[offset + 1] = position.y;
      values[offset + 2] = position.z;
      values[offset + 3] = start;
      values[offset + 4] = speedRandom;
      values[offset + 5] = alpha;
      values[offset + 6] = randomValue;
      int sizeIndex = offset + 7;
      // A few particles get an evenly spread size, the rest are skewed towards small sizes.
      if ((double) randomValue < 0.07D) {
         values[sizeIndex] = MathUtils.random();
      } else {
         // Raising a value in 0..1 to the 12th power keeps most sizes near zero: 0.5 gives about
         // 0.00024, and 0.9 gives about 0.28.
         values[sizeIndex] = (float) Math.pow((double)MathUtils.random(), 12.0D);
      }

      // Uploads only the eight floats just written, at the same offset in the mesh.
      this.mesh.updateVertices(offset, this.data, offset, 8);
   }

   public void render(ShaderProgram shader) {
      this.mesh.bind(shader);
      // Once the ring is full, count stays at capacity, so every slot is drawn, including
      // overwritten ones.
      GLES20.glDrawArrays(GLES20.GL_POINTS, 0, this.count);
      this.mesh.unbind(shader);
   }
}
