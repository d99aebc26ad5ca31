package com.tallanix.idea.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * Decodes the image at path, scaled down by one of three sample sizes, and returns it as JPEG
     * bytes. The large sample is used for a longest side of 2048px or more, the medium one from
     * 1024px, the small one below. Returns null when the file cannot be decoded.
     */
    public static byte[] getImageBytes(String path, int largeSample, int mediumSample, int smallSample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= 0) {
            return null;
        }

        options.inJustDecodeBounds = false;
        if (side >= 2048) {
            options.inSampleSize = largeSample;
        } else if (side >= 1024) {
            options.inSampleSize = mediumSample;
        } else {
            options.inSampleSize = smallSample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
