// Stand-in for the COE engine SDK's Texture (the maker's renderer, not served): a texture made from a TexCreateInfo.
package com.oplus.vfxsdk.naive.coe.engine;

public class Texture {
    public final TexCreateInfo info;
    private boolean released;

    public Texture(TexCreateInfo info) {
        this.info = info;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
