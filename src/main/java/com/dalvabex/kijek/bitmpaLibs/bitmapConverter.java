package com.dalvabex.kijek.bitmpaLibs;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class bitmapConverter {
    public String convert(Bitmap bmp){
        // the picture as JPEG, written out as Base64 text
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 90 of 100. The stored bytes start with the JPEG marker 0xFF 0xD8.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        // Base64.DEFAULT breaks the text into lines.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }
}
