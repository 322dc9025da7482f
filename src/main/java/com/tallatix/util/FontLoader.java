/*
 * Creates a typeface from a raw font resource by copying its bytes to a temporary file in the
 * cache directory, loading that file and then deleting it. Returns null when reading or writing
 * fails.
 */
package com.tallatix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FontLoader {

    public static Typeface load(Context c, int id) {
        Typeface tf = null;
        InputStream is = null;
        try {
            is = c.getResources().openRawResource(id);
        } catch(Resources.NotFoundException e) {
            Logger.error("FontUtils", "Could not find font in resources");
        }

        // Every call uses the same file name, and the file is deleted after loading.
        String outPath = c.getCacheDir() + "/tmp.raw";
        BufferedOutputStream bos = null;

        try {
            // The buffer is sized to the bytes available now; the loop below keeps reading until
            // read reports the end of the stream.
            byte[] buffer = new byte[is.available()];
            bos = new BufferedOutputStream(new FileOutputStream(outPath));

            int l;
            while((l = is.read(buffer)) > 0)
                bos.write(buffer, 0, l);

            // Closed before createFromFile, so all buffered bytes are written to the file first.
            bos.close();

            Typeface font = Typeface.createFromFile(outPath);

            // clean up
            new File(outPath).delete();

            is.close();
            return font;
        } catch(IOException e) {
            Logger.error("FontUtils", "Error reading in font");
            try {
                if (bos != null) bos.close();
                is.close();
            } catch(IOException ignored) {
            }
            new File(outPath).delete();
        }

        return tf;
    }

}
