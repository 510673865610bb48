// Stand-in for the COE engine SDK's WeakTexture (the maker's renderer, not served): a GL texture the engine reads but does not own.
package com.oplus.vfxsdk.naive.coe.engine;

public class WeakTexture extends Texture {
    public final int textureId;

    public WeakTexture(int textureId, int width, int height) {
        super(new TexCreateInfo());
        this.textureId = textureId;
        info.width = width;
        info.height = height;
    }
}
