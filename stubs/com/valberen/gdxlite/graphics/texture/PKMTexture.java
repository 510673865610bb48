// Stand-in for the maker's gdx-lite PKMTexture: an ETC1/ETC2 compressed texture read from a .pkm asset.
package com.valberen.gdxlite.graphics.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.common.LogUtils;
import texture.TextureData;

public class PKMTexture extends Texture {

    /** [internalFormat] is the GL compressed format of the data, e.g. GL_COMPRESSED_RGB8_ETC2. */
    public PKMTexture(String assetPath, int internalFormat) {
        super(pkmData(assetPath, internalFormat));
    }

    private static TextureData pkmData(String assetPath, int internalFormat) {
        byte[] bytes;
        try (InputStream in = Texture.open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            LogUtils.error("PKMTexture", "can't read " + assetPath + ": " + e.getMessage());
            return null;
        }
        if (bytes.length < 16) {
            LogUtils.error("PKMTexture", assetPath + " has no PKM header");
            return null;
        }
        // The 16-byte header holds the padded size at 8..11 and the image size at 12..15, big-endian.
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        int width = header.getShort(12) & 0xffff;
        int height = header.getShort(14) & 0xffff;
        ByteBuffer data = ByteBuffer.allocateDirect(bytes.length - 16).order(ByteOrder.nativeOrder());
        data.put(bytes, 16, bytes.length - 16).position(0);
        return new TextureData() {
            public TextureType getType() { return TextureType.CUSTOM; }
            public void prepare() { }
            public Bitmap consumeBitmap() { throw new UnsupportedOperationException(); }
            public void upload(int target) {
                GLES20.glCompressedTexImage2D(target, 0, internalFormat, width, height, 0, data.capacity(), data);
            }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public boolean useMipMaps() { return false; }
            public boolean isManaged() { return true; }
            public boolean isPrepared() { return true; }
            public void dispose() { }
        };
    }
}
