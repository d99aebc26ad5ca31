/*
 * Reads a named asset whole into memory in 1 KB chunks and decodes it with the given charset.
 */
package com.tallanix.idea.utils.voice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FucUtil {

    /**
     * Reads a whole asset file as text. Returns "" when it cannot be read, never null.
     */
    public static String readFile(Context context, String fileName, String charset) {
        try {
            InputStream in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it also yields "".
            return out.toString(charset);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
