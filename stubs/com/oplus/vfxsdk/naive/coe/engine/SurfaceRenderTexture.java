// Stand-in for the COE engine SDK's SurfaceRenderTexture (the maker's renderer, not served): a texture fed through a Surface.
package com.oplus.vfxsdk.naive.coe.engine;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class SurfaceRenderTexture extends Texture {
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private final Surface surface = new Surface(surfaceTexture);

    public SurfaceRenderTexture(TexCreateInfo info) {
        super(info);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void release() {
        super.release();
        surface.release();
        surfaceTexture.release();
    }
}
