/*
 * Loads the native libzint library on first use of the class and declares native calls that turn
 * text into barcode BmpData.
 */
package com.elmeno.badgeservice;

import android.graphics.Bitmap;

public class BadgeService {

    public static Bitmap bitmap = null;

    static {
        System.loadLibrary("libzint");
    }

    public static native BmpData generateCode128CodeFromJNI(String content);
    public static native BmpData generateDmCodeFromJNI(String content);
}
