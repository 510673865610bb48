// Stand-in for the maker's wallpaper SDK image helper (com.oplus.wallpaper.sdk.ImageProcess): the mean luma (0-255) of a bitmap region.
package com.oplus.wallpaper.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class ImageProcess {
    private ImageProcess() {
    }

    public static int getBitmapBrightnessValue(Bitmap bitmap, int left, int top, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return 0;
        }
        long sum = 0;
        int count = 0;
        int stepX = Math.max(1, width / 64);
        int stepY = Math.max(1, height / 64);
        for (int y = top; y < top + height && y < bitmap.getHeight(); y += stepY) {
            for (int x = left; x < left + width && x < bitmap.getWidth(); x += stepX) {
                int c = bitmap.getPixel(x, y);
                sum += (299L * Color.red(c) + 587L * Color.green(c) + 114L * Color.blue(c)) / 1000;
                count++;
            }
        }
        return count == 0 ? 0 : (int) (sum / count);
    }
}
