/*
 * Converts the encoder's packed RGB bytes into an Android bitmap, one opaque ARGB int per pixel.
 */
package com.elmeno.badgeservice;

import android.graphics.Bitmap;

public class BmpUtils {

    /**
     * Turns RGB triplets, row by row, into an opaque bitmap of the given size.
     */
    public static Bitmap rgb2Bitmap(byte[] bmp, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // Pixel i reads bytes 3i to 3i+2, and masking with 0xFF stops sign extension, so bytes
            // 0x12 0x34 0x56 give 0xFF123456; bmp must hold at least 3 * width * height bytes.
            colors[i] = 0xFF000000 | (bmp[3 * i] & 0xFF) << 16 | (bmp[3 * i + 1] & 0xFF) << 8
                    | (bmp[3 * i + 2] & 0xFF);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
