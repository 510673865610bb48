// Stand-in for the maker's gdx-lite Texture: a GL texture loaded from an image in the app's assets.
package com.valberen.gdxlite.graphics.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.heytap.colorfulengine.ColorfulApplication;

import java.io.IOException;
import java.io.InputStream;

import app.common.LogUtils;
import render.Texture2;
import texture.BitmapTextureData;
import texture.TextureData;

public class Texture extends Texture2 {

    public Texture(TextureData data) {
        super(GLES20.GL_TEXTURE_2D, data);
    }

    /** An asset that can't be read leaves an empty texture and a log line. */
    public Texture(String assetPath) {
        this(bitmapData(assetPath));
    }

    public int getTextureHandle() {
        return getHandle();
    }

    private static TextureData bitmapData(String assetPath) {
        Bitmap bitmap = null;
        try (InputStream in = open(assetPath)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtils.error("Texture", "can't read " + assetPath + ": " + e.getMessage());
        }
        return bitmap == null ? null : new BitmapTextureData(bitmap, false, true);
    }

    static InputStream open(String assetPath) throws IOException {
        Context context = ColorfulApplication.getAppContext();
        if (context == null) {
            throw new IOException("no application context");
        }
        return context.getAssets().open(assetPath);
    }
}
