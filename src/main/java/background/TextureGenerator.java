/*
 * Renders a two-colour gradient into a new RGBA texture. It attaches the texture to the one
 * framebuffer object made in the constructor and draws a full-screen pass with the gradient
 * shader. setSize must run before renderGradient, because both dimensions start at -1. dispose
 * frees the shader, the pass and the framebuffer.
 */
package background;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.valberen.gdxlite.graphics.texture.Texture;
import texture.TextureData;

import shader.ShaderProgram;

import glformat.GlTextureFormat;

import graphics.PostProcessPass;

import lifecycle.Disposable;

public class TextureGenerator implements Disposable
{
    private final String tag = "GenerateBackground";
    private final ShaderProgram gradientShader;
    private int textureHeight = -1;
    private int textureWidth = -1;
    private final PostProcessPass spriteBatch;
    private int framebufferId = 0;

    public TextureGenerator() {
        this.gradientShader = new ShaderProgram("base.vert", "bg/gen_bg.frag");
        this.spriteBatch = new PostProcessPass(true, false);
        // glGenFramebuffers fills an array, so a one-element array receives the new id; 0 later
        // marks that there is nothing left to delete.
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        this.framebufferId = ids[0];
    }

    @Override
    public void dispose() {
        this.gradientShader.dispose();
        this.spriteBatch.dispose();
        int i = this.framebufferId;
        // Zero means the framebuffer was never created or is already deleted, so a second dispose
        // skips the GL call.
        if (i != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{i}, 0);
            this.framebufferId = 0;
        }
    }

    // Renders a vertical gradient between the two RGBA colors of colorData into a new texture
    public Texture renderGradient(float[] colorData) {
        TextureData pixmapTextureData = TextureData.Factory.create(GlTextureFormat.RGBA8888, this.textureWidth, this.textureHeight);
        Texture texture = new Texture(pixmapTextureData);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // The texture becomes colour attachment 0 of the shared framebuffer and the only draw
        // buffer, so the gradient pass writes into it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES30.GL_DRAW_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.getTextureHandle(), 0);
        int[] drawBuffers = {GLES20.GL_COLOR_ATTACHMENT0};
        GLES30.glDrawBuffers(1, drawBuffers, 0);
        int framebufferStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Any status other than the one compared here is treated as failure. The texture is freed,
        // the default framebuffer is rebound and null is returned, so callers must cope with null.
        if (framebufferStatus != 36053) {
            Log.e("GenerateBackground", "Framebuffer error code: " + GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) + " - " + GLES20.glGetError() + " buffer id:" + this.framebufferId + " texture size: " + this.textureWidth + " " + this.textureHeight);
            texture.dispose();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return null;
        } else {
            this.gradientShader.begin();
            // The first four floats are the start colour and the next four the end colour, so
            // colorData needs at least eight entries.
            this.gradientShader.setUniform4fv("u_startColor", colorData, 0, 4);
            this.gradientShader.setUniform4fv("u_endColor", colorData, 4, 4);
            this.spriteBatch.render(this.gradientShader);
            GLES20.glFlush();
            this.gradientShader.end();
            // Rebinding 0 sends later drawing back to the default framebuffer; the next call
            // attaches its own texture in place of this one.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return texture;
        }
    }

    public void setSize(int w, int h)
    {
        this.textureWidth = w;
        // Only the height is reduced: setSize(1080, 2400) gives a 1080 x 600 texture.
        this.textureHeight = h / 4;
        Log.d(this.tag, "texture size: " + (w / 5) + " " + (h / 2));
    }
}
