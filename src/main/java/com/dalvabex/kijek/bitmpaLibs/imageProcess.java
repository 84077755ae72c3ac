/*
 * Scales a bitmap to the exact size given, with bilinear filtering.
 */
package com.dalvabex.kijek.bitmpaLibs;

import android.graphics.Bitmap;

public class imageProcess {
    public Bitmap getResizedBitmap(Bitmap bmp, int width, int height){
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }
}
