// Stand-in for the COE engine SDK's SurfaceRenderTexture (the maker's renderer, not served): a texture fed through a Surface.
package com.oplus.vfxsdk.naive.coe.engine;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class SurfaceRenderTexture extends Texture {
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    public SurfaceRenderTexture(TexCreateInfo info) {
        super(info);
        surfaceTexture = new SurfaceTexture(0);
        surface = new Surface(surfaceTexture);
    }

    /** A render target on a surface that someone else owns (a window or a decoder input). */
    public SurfaceRenderTexture(TexCreateInfo info, Surface target) {
        super(info);
        surfaceTexture = null;
        surface = target;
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
        if (surfaceTexture != null) {
            surface.release();
            surfaceTexture.release();
        }
    }
}
