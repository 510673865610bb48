// Stand-in for the maker's TBL player video processor (com.oplus.tblplayer.processor.HomoMatrixTransformationEffect).
package com.oplus.tblplayer.processor;

import com.oplus.tbl.exoplayer2.Effect;

/** Warps each frame by the homography its timestamp maps to. */
public final class HomoMatrixTransformationEffect implements Effect {
    public final MultiTextureMatrixProvider provider;
    public final boolean inverse;
    public final int videoOrientation;

    private HomoMatrixTransformationEffect(MultiTextureMatrixProvider provider, boolean inverse, int videoOrientation) {
        this.provider = provider;
        this.inverse = inverse;
        this.videoOrientation = videoOrientation;
    }

    public static HomoMatrixTransformationEffect createHomoMatrixEffect(
            MultiTextureMatrixProvider provider, boolean inverse, int videoOrientation) {
        return new HomoMatrixTransformationEffect(provider, inverse, videoOrientation);
    }
}
