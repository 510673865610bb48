// Stand-in for the COE engine SDK's TexCreateInfo (the maker's renderer, not served): what a texture is made from.
package com.oplus.vfxsdk.naive.coe.engine;

import android.graphics.Bitmap;

public class TexCreateInfo {
    public enum WrapMode { CLAMP, BORDER, REPEAT }

    public enum FilterMode { LINEAR, NEAREST }

    public enum PixelFormat { RGBA8, RGB10A2, RGBA16F }

    public Bitmap bitmap;
    public int width;
    public int height;
    public WrapMode wrapMode = WrapMode.CLAMP;
    public FilterMode filterMode = FilterMode.LINEAR;
    public PixelFormat pixelFormat = PixelFormat.RGBA8;

    public TexCreateInfo() {
    }

    public TexCreateInfo(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }
}
