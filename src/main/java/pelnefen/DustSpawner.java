/*
 * Scatters particles uniformly in a box of half-extents spread around origin, and hands each one,
 * with a fresh random alpha and random value, to a DustBatch.
 */
package pelnefen;

import java.util.Random;

import app.graphics.math.Vector3;

public class DustSpawner {
   private final Vector3 origin;
   private final Vector3 spread;
   private final Random random = new Random();

   public DustSpawner(Vector3 origin, Vector3 spread) {

      this.origin = origin;
      this.spread = spread;
   }

   /**
    * All count particles share startTime and speedRandom; only position, alpha and the random
    * value differ between them.
    */
   public void spawn(DustBatch batch, float startTime, float speedRandom, int count) {
      for(int i = 0; i < count; ++i) {
         float originX = this.origin.x;
         float spreadX = this.spread.x;
         float randomX = this.random.nextFloat();
         float originY = this.origin.y;
         float spreadY = this.spread.y;
         float randomY = this.random.nextFloat();
         float originZ = this.origin.z;
         float spreadZ = this.spread.z;
         float randomZ = this.random.nextFloat();
         // Each random*2-1 term maps [0,1) onto [-1,1). With origin y 0 and spread y 0.25, the
         // subtracted y term puts y in (-0.25, 0.25].
         Vector3 position = new Vector3(originX + spreadX * (randomX * 2.0F - 1.0F), originY - spreadY * (randomY * 2.0F - 1.0F), originZ + spreadZ * (randomZ * 2.0F - 1.0F));
         float alpha = this.random.nextFloat();
         float randomValue = this.random.nextFloat();
         batch.addParticle(position, startTime, speedRandom, alpha, randomValue);
      }

   }
}
