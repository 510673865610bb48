// Stand-in for the maker's TBL player video processor (com.oplus.tblplayer.processor.CropEffect).
package com.oplus.tblplayer.processor;

import android.graphics.Rect;
import android.util.Size;
import com.oplus.tbl.exoplayer2.Effect;

/** Crops each frame of a video of the given size to a rectangle. */
public final class CropEffect implements Effect {
    public final Size videoSize;
    public final int rotation;
    public final Rect cropRect;

    private CropEffect(Size videoSize, int rotation, Rect cropRect) {
        this.videoSize = videoSize;
        this.rotation = rotation;
        this.cropRect = cropRect;
    }

    public static CropEffect createCropEffectFromRect(Size videoSize, int rotation, Rect cropRect) {
        return new CropEffect(videoSize, rotation, cropRect);
    }
}
