/*
 * Full-screen background pass that mixes a source and a destination texture through a shader,
 * weighted by offset and faded by alpha. init must run before draw, and setTextures must supply
 * both textures first. dispose then releases those textures along with the shader and the
 * post-process pass.
 */
package weather3;

import com.valberen.gdxlite.graphics.texture.Texture;
import effect.Effect2;
import shader.ShaderProgram;
import framebuffer.FrameBuffer;
import binder.TextureBinder;
import graphics.PostProcessPass;
import util.Disposer;

public class GradientBackground extends Effect2 {

   private float offset;
   private Texture srcTexture;
   private Texture dstTexture;
   private FrameBuffer geometry;
   private PostProcessPass postEffect;
   private float alpha = 1;

   private ShaderProgram shader;
   private final boolean ditherEnabled;

   public GradientBackground(boolean ditherEnabled) {
      this.ditherEnabled = ditherEnabled;
   }

   @Override
   public void dispose() {
      Disposer.dispose(geometry);
      geometry = null;
      Disposer.dispose(srcTexture);
      Disposer.dispose(dstTexture);
      Disposer.dispose(shader);
      Disposer.dispose(postEffect);
   }

   public void draw(float deltaTime, TextureBinder textureBinder) {
      // The ints returned by bind are passed as sampler uniforms, so both textures are bound
      // between the binder's begin and end.
      textureBinder.begin();
      shader.begin();
      shader.setUniformFloat("u_ratio", this.offset);
      shader.setUniformInt("u_texSrc", textureBinder.bind(srcTexture));
      shader.setUniformInt("u_texDst", textureBinder.bind(dstTexture));
      shader.setUniformFloat("u_alpha", this.alpha);
      postEffect.render(shader);
      shader.end();
      textureBinder.end();
   }

   public void init() {
      shader = new ShaderProgram(
         "gradient/bg.vert",
         "gradient/bg.frag"
      );
      postEffect = new PostProcessPass(true, ditherEnabled);
   }

   public void setAlpha(float alpha) {
      this.alpha = alpha;
   }

   public void setOffset(float offset) {
      this.offset = offset;
   }

   /**
    * Switches the textures passed in to linear filtering and clamp-to-edge wrapping. This object
    * later disposes them in dispose.
    */
   public void setTextures(Texture src, Texture dst) {
      srcTexture = src;
      srcTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      srcTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
      dstTexture = dst;
      dstTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      dstTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
   }
}
