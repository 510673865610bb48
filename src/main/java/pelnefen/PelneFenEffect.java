/*
 * Renders a sand-dust weather effect in three layers each frame: a smoke shader drawn into a
 * framebuffer one eighth the size, that framebuffer composited as the background, then point
 * particles from a DustBatch. Wind parameters come from a WindLevel chosen from the fold state and
 * wind level in the AdditionInfo. Choosing a preset queues a task that builds the DustBatch at
 * that preset's particle count. Three DustSpawners at heights -0.4, 0 and 0.4 feed the batch after
 * each draw. The host is asked for continuous rendering on creation and released from it on
 * dispose.
 */
package pelnefen;

import android.opengl.GLES20;

import com.oplus.weathereffect.AdditionInfo;
import com.valberen.gdxlite.graphics.texture.Texture;
import binder.TextureBinder;

import camera.PerspectiveCamera2;
import util.Disposer;
import framebuffer.FrameBuffer;
import shader.ShaderProgram;
import glformat.GlTextureFormat;
import graphics.PostProcessPass;
import weather3.EffectLog;
import weather3.EffectUtils;
import weather3.FoldState;
import weather3.WeatherEffect;
import weather3.WeatherEffectHost;

import app.graphics.math.MathUtils;
import app.graphics.math.Vector3;

public class PelneFenEffect extends WeatherEffect {
   /**
    * The camera sits slightly off-axis in front of the origin and is turned to look at it.
    */
   private static final Vector3 CAMERA_POSITION = new Vector3(0.08F, 0.08F, 1.28F);
   private AdditionInfo additionInfo;
   private boolean daytime = true;
   private DustBatch dustBatch;
   private Texture particleTexture;
   private ShaderProgram sandShader;
   private ShaderProgram smokeShader;
   private ShaderProgram backgroundShader;
   private FrameBuffer frameBuffer;
   private PerspectiveCamera2 camera;
   private WindLevel windLevel;
   private PostProcessPass backgroundPass;
   private PostProcessPass smokePass;
   private TextureBinder textureBinder;
   private DustSpawner[] spawners;
   /**
    * Counts updateEffect calls; it is reset when the batch is rebuilt and, under LIGHT, after
    * three spawn intervals.
    */
   private int frameCounter;
   /**
    * One origin per spawner, built in the constructor after updateWind because its x comes from
    * the chosen preset.
    */
   Vector3[] origins;
   /**
    * Half-extents per spawner. Only y is non-zero, so each spawner emits along a vertical segment
    * at its origin's x and z.
    */
   Vector3[] spreads = new Vector3[]{new Vector3(0.0F, 0.25F, 0.0F), new Vector3(0.0F, 0.3F, 0.0F), new Vector3(0.0F, 0.25F, 0.0F)};



   public PelneFenEffect(WeatherEffectHost host, int width, int height, int mode, AdditionInfo info) {
      super(host, width, height);
      int index = 0;
      EffectLog.logDebugTag("PelneFenEffect", "PelneFenEffect created!");
      // A null info is replaced by a default AdditionInfo, so updateWind always has one to read.
      if (info == null) {
         info = new AdditionInfo();
      }

      this.additionInfo = info;
      // Must run before origins are built, because they read windLevel.originX; it also queues
      // creation of the DustBatch.
      this.updateWind();
      this.setMode(mode);
      this.origins = new Vector3[]{new Vector3(this.windLevel.originX, -0.4F, 0.0F), new Vector3(this.windLevel.originX, 0.0F, 0.0F), new Vector3(this.windLevel.originX, 0.4F, 0.0F)};
      this.smokeShader = new ShaderProgram("pelnefen/smoke.vert", "pelnefen/smoke.frag");
      this.sandShader = new ShaderProgram("pelnefen/sand_dust.vert", "pelnefen/sand_dust.frag");
      this.backgroundShader = new ShaderProgram("base.vert", "pelnefen/bg.frag");
      this.textureBinder = new TextureBinder(0, 6, 5);
      this.particleTexture = new Texture("particle_dof_blur.png");
      this.camera = new PerspectiveCamera2(90.0F, (float)this.getWidth(), (float)this.getHeight());
      this.camera.near = 0.1F;
      this.camera.far = 4.0F;
      this.camera.position.copyFrom(CAMERA_POSITION);
      this.camera.lookAt(0.0F, 0.0F, 0.0F);
      this.camera.update();
      // Smoke is rendered at one eighth of the width and height by integer division, so 1080x2400
      // gives 135x300.
      this.frameBuffer = new FrameBuffer(GlTextureFormat.RGBA8888, this.getWidth() / 8, this.getHeight() / 8, false);
      this.backgroundPass = new PostProcessPass(true, true);
      this.smokePass = new PostProcessPass(true, false);
      this.spawners = new DustSpawner[3];

      // Creates one spawner per origin and spread pair, then turns on continuous rendering and
      // returns.
      while(true) {
         DustSpawner[] spawnerArray = this.spawners;
         if (index >= spawnerArray.length) {
            this.setHostContinuousRendering(true);
            return;
         }

         spawnerArray[index] = new DustSpawner(this.origins[index], this.spreads[index]);
         ++index;
      }
   }

   @Override
   public void updateEffect(float delta) {
      ++this.frameCounter;
      this.textureBinder.begin();
      this.frameBuffer.begin();
      // With blending off, smoke overwrites the framebuffer instead of blending with its old
      // contents. Blending is back on before compositing onto the target.
      GLES20.glDisable(GLES20.GL_BLEND);
      this.smokeShader.begin();
      this.smokeShader.setUniformf("u_speed", this.windLevel.speed);
      this.smokeShader.setUniformf("u_time", this.getElapsedTime());
      this.smokeShader.setUniformf("u_aspect", (float)this.getWidth() / (float)this.getHeight());
      this.smokeShader.setUniformi("u_daytime", this.daytime ? 1 : 0);
      this.smokeShader.setUniformf("u_x_scale", this.windLevel.xScale);
      this.smokeShader.setUniformf("u_y_scale", this.windLevel.yScale);
      this.smokePass.render(this.smokeShader);
      this.smokeShader.end();
      // end receives the full-size rectangle, offset vertically by getTranslationY, for the passes
      // that follow.
      this.frameBuffer.end(0, this.getTranslationY(), this.getWidth(), this.getHeight());
      GLES20.glEnable(GLES20.GL_BLEND);
      this.backgroundShader.begin();
      // The smoke result is bound as a texture and drawn with the effect's current alpha.
      this.backgroundShader.setUniformi("u_tex0", this.textureBinder.bind(this.frameBuffer.getColorTexture()));
      this.backgroundShader.setUniformf("u_alpha", this.getAlpha());
      this.backgroundPass.render(this.backgroundShader);
      this.backgroundShader.end();
      this.sandShader.begin();
      // particleScale scales point size here, and the spawn count in spawnParticles.
      this.sandShader.setUniformf("u_pointSizeScale", super.particleScale);
      this.sandShader.setUniformf("u_sandSpeedX", this.windLevel.sandSpeedX);
      this.sandShader.setUniformf("u_sandSpeedY", this.windLevel.sandSpeedY);
      this.sandShader.setUniformf("u_disturbance", this.windLevel.disturbance);
      this.sandShader.setUniformf("u_time", this.getElapsedTime());
      this.sandShader.setUniformf("u_camZ", this.camera.position.z);
      this.sandShader.setUniformi("u_tex0", this.textureBinder.bind(this.particleTexture));
      this.sandShader.setUniformMatrix("u_projViewTrans", this.camera.combined);
      this.sandShader.setUniformMatrix("u_viewTrans", this.camera.view);
      this.sandShader.setUniformf("u_farClip", this.camera.far);
      this.sandShader.setUniformi("u_tex0", this.textureBinder.bind(this.particleTexture));
      this.sandShader.setUniformf("u_finalAlpha", this.getAlpha());
      this.dustBatch.render(this.sandShader);
      this.sandShader.end();
      this.textureBinder.end();
      // Spawning runs after the draw, so particles added in this frame first appear in the next
      // frame.
      this.spawnParticles();
   }

   @Override
   public int getRenderPasses() {
      return 60;
   }

   @Override
   public void setMode(int mode) {
      super.setMode(mode);
      this.daytime = EffectUtils.isNightMode(mode);
   }

   public void spawnParticles() {
      WindLevel level = this.windLevel;
      float randomness = level.randomness;
      // The cast truncates: HEAVY's rate of 20 with particleScale 0.5 gives 10 per spawner, and
      // MIDDLE's 7 gives 3.
      int count = (int)((float) level.spawnRate * super.particleScale);
      // Only LIGHT takes the round-robin branch. Every other preset, FOLDABLE_LIGHT included,
      // spawns from all three spawners on every call.
      if (level != WindLevel.LIGHT) {
         for(int index = 0; index < this.spawners.length; ++index) {
            DustSpawner spawner = this.spawners[index];
            float time = this.getElapsedTime();
            // Each spawner draws its own speed factor in [1 - randomness, 1 + randomness], which
            // is 0.5..1.5 for every preset.
            float speedFactor = MathUtils.random(1.0F - randomness, 1.0F + randomness);
            spawner.spawn(this.dustBatch, time, speedFactor, count);
         }
      } else {
         // Light wind feeds a single spawner at a time, moving on every spawnInterval frames.
         int frame = this.frameCounter;
         int interval = level.spawnInterval;
         DustSpawner spawner;
         // With an interval of 100, frames 1-100 feed spawner 0, frames 101-200 feed spawner 1 and
         // frames 201-299 feed spawner 2. At frame 300 the counter resets and nothing spawns.
         if (frame <= interval) {
            spawner = this.spawners[0];
         } else if (frame <= interval * 2) {
            spawner = this.spawners[1];
         } else {
            if (frame >= interval * 3) {
               this.frameCounter = 0;
               return;
            }

            spawner = this.spawners[2];
         }

         spawner.spawn(this.dustBatch, this.getElapsedTime(), MathUtils.random(1.0F - randomness, 1.0F + randomness), count);
      }

   }

   public void updateWind() {
      WindLevel level;
      // Folded devices use the regular presets, all others the foldable presets.
      if (this.additionInfo.getPhoneFoldState() == FoldState.FOLDED) {
         switch (this.additionInfo.getWindLevel()) {
            case HEAVY:
               level = WindLevel.HEAVY;
               break;
            case MIDDLE:
               level = WindLevel.MIDDLE;
               break;
            // Any wind level other than HEAVY or MIDDLE gets the light preset.
            default:
               level = WindLevel.LIGHT;
               break;
         }
      } else {
         switch (this.additionInfo.getWindLevel()) {
            case HEAVY:
               level = WindLevel.FOLDABLE_HEAVY;
               break;
            case MIDDLE:
               level = WindLevel.FOLDABLE_MIDDLE;
               break;
            default:
               level = WindLevel.FOLDABLE_LIGHT;
               break;
         }
      }

      this.windLevel = level;
      // The batch is built by a task queued through addTask, not here. The task reads windLevel
      // when it runs and also restarts the LIGHT spawn cycle.
      Runnable task = new Runnable() {
         @Override
         public void run() {
            PelneFenEffect.this.dustBatch = new DustBatch(PelneFenEffect.this.windLevel.particleCount);
            PelneFenEffect.this.frameCounter = 0;
         }
      };
      this.addTask(task);
   }

   @Override
   public void dispose() {
      super.dispose();
      EffectLog.logDebugTag("PelneFenEffect", "PelneFenEffect disposed!");
      Disposer.dispose(this.dustBatch);
      Disposer.dispose(this.sandShader);
      Disposer.dispose(this.smokeShader);
      Disposer.dispose(this.backgroundShader);
      Disposer.dispose(this.backgroundPass);
      Disposer.dispose(this.particleTexture);
      Disposer.dispose(this.smokePass);
      Disposer.dispose(this.frameBuffer);
      // Continuous rendering, turned on in the constructor, is turned off last.
      this.setHostContinuousRendering(false);
   }


}
