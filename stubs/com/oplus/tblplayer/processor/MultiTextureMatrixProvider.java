// Stand-in for the maker's TBL player video processor (com.oplus.tblplayer.processor.MultiTextureMatrixProvider).
package com.oplus.tblplayer.processor;

import android.util.Pair;
import java.util.List;

/** Per-timestamp 3x3 homography matrices, in presentation order. */
public final class MultiTextureMatrixProvider {
    public final List<Pair<Long, float[]>> matrices;

    public MultiTextureMatrixProvider(List<Pair<Long, float[]>> matrices) {
        this.matrices = matrices;
    }
}
