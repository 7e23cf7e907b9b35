/*
 * Holds one encoded barcode image: the raw RGB bytes plus the pixel size that rgb2Bitmap needs to
 * rebuild it.
 */
package com.elmeno.badgeservice;

/**
 * A barcode image as the native encoder returns it: width x height pixels, three bytes (red,
 * green, blue) each, row by row.
 */
public class BmpData {

    public byte[] bmp;
    public int width;
    public int height;

    public BmpData(byte[] bmp, int width, int height) {
        this.bmp = bmp;
        this.width = width;
        this.height = height;
    }
}
