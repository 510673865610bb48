// Stand-in for the maker's TBL player video processor (com.oplus.tblplayer.processor.FrameInterpolationEffect).
package com.oplus.tblplayer.processor;

import com.oplus.tbl.exoplayer2.Effect;

/** Fills frames between decoded ones; blend mode mixes the neighbours. */
public final class FrameInterpolationEffect implements Effect {
    public final int blendFrames;

    private FrameInterpolationEffect(int blendFrames) {
        this.blendFrames = blendFrames;
    }

    public static FrameInterpolationEffect createBlendFrameInterpolationEffect(int blendFrames) {
        return new FrameInterpolationEffect(blendFrames);
    }
}
