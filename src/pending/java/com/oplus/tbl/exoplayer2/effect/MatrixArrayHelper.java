/*
 * Fetches the transformation's matrix at the given presentation time and converts it with
 * MatrixUtils.getGlMatrixArray.
 */
package com.oplus.tbl.exoplayer2.effect;

public final class MatrixArrayHelper {
    public static float[] getGlMatrixArray(MatrixTransformation matrixTransformation, long presentationTimeUs) {
        return MatrixUtils.getGlMatrixArray(matrixTransformation.getMatrix(presentationTimeUs));
    }
}
