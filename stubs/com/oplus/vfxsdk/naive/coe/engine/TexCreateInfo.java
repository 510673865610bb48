// Stand-in for the COE engine SDK's TexCreateInfo (the maker's renderer, not served): what a texture is made from.
package com.oplus.vfxsdk.naive.coe.engine;

import android.graphics.Bitmap;

public class TexCreateInfo {
    public enum WrapMode { CLAMP, BORDER, REPEAT, MIRROR }

    public enum FilterMode { LINEAR, NEAREST }

    public enum PixelFormat { RGBA8Unorm, RGB10A2Unorm, RGBA16Float }

    public Bitmap bitmap;
    public int width;
    public int height;
    public WrapMode wrapMode = WrapMode.CLAMP;
    public FilterMode filterMode = FilterMode.LINEAR;
    public boolean flipY;
    public PixelFormat pixelFormat = PixelFormat.RGBA8Unorm;

    public TexCreateInfo() {
    }

    public TexCreateInfo(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }
}
