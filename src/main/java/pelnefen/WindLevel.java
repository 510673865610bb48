/*
 * Six wind presets, a regular and a foldable set of LIGHT, MIDDLE and HEAVY, each a fixed bundle
 * of shader and spawning parameters read by the effect.
 */
package pelnefen;

public enum WindLevel {
   LIGHT(0.1F, 0.5F, 0.5F, 0.0F, 0.01F, 0.6F, 4, 1000, 100, 1.0F, 1.0F),
   MIDDLE(0.3F, 1.2F, 0.5F, 0.0F, 0.005F, 0.6F, 7, 1700, 100, 1.0F, 1.0F),
   HEAVY(0.6F, 2.0F, 0.5F, 0.0F, 0.001F, 0.6F, 20, 2500, 100, 1.0F, 1.0F),
   FOLDABLE_LIGHT(0.1F, 0.5F, 0.5F, 0.12F, 0.01F, 1.0F, 1, 1600, 30, 0.5F, 0.5F),
   FOLDABLE_MIDDLE(0.25F, 1.2F, 0.5F, 0.1F, 0.005F, 1.0F, 2, 2000, 30, 0.5F, 0.5F),
   FOLDABLE_HEAVY(0.4F, 2.0F, 0.5F, 0.03F, 0.001F, 1.0F, 4, 2500, 30, 0.5F, 0.5F);

   /**
    * Sent to the smoke shader as u_speed; xScale and yScale are sent with it.
    */
   public final float speed;
   public final float sandSpeedX;
   /**
    * Half-width of the per-spawn speed-factor range around 1.
    */
   public final float randomness;
   public final float sandSpeedY;
   public final float disturbance;
   /**
    * x coordinate shared by all three spawner origins.
    */
   public final float originX;
   /**
    * Particles per spawner per spawn call, before scaling by particleScale.
    */
   public final int spawnRate;
   /**
    * Capacity of the DustBatch built for this preset.
    */
   public final int particleCount;
   /**
    * Frames each spawner is fed in LIGHT's round-robin; only that branch of spawnParticles reads
    * it.
    */
   public final int spawnInterval;
   public final float xScale;
   public final float yScale;


   private WindLevel(float speed, float sandSpeedX, float randomness, float sandSpeedY, float disturbance, float originX, int spawnRate, int particleCount, int spawnInterval, float xScale, float yScale) {
      this.speed = speed;
      this.sandSpeedX = sandSpeedX;
      this.randomness = randomness;
      this.sandSpeedY = sandSpeedY;
      this.disturbance = disturbance;
      this.originX = originX;
      this.spawnRate = spawnRate;
      this.particleCount = particleCount;
      this.spawnInterval = spawnInterval;
      this.xScale = xScale;
      this.yScale = yScale;
   }
}
