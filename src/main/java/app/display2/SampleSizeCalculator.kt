/*
 * Computes a power-of-two BitmapFactory inSampleSize from decoded bounds in options and a
 * requested size; returns 1 when the image already fits.
 */
package app.display2

import android.graphics.BitmapFactory

object SampleSizeCalculator {

    fun calculateInSampleSize(
            options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // 原始图片的高宽
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            // 实际宽高的一半
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // 一直增加 inSampleSize 的值，直到其为目标宽高的 inSampleSize 倍
            // 表示最终加载的宽／高 至少为原始图片的 inSampleSize 分之一
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}
