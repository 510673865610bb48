// Stand-in for the COE engine SDK's RenderTexture (the maker's renderer, not served): a texture a pass renders into.
package com.oplus.vfxsdk.naive.coe.engine;

public class RenderTexture extends Texture {
    public RenderTexture(TexCreateInfo info) {
        super(info);
    }
}
