/*
 * Copies bytes between a local file and a content URI, in either direction, through the context's
 * ContentResolver. Data moves in 16 KiB chunks, and try-with-resources closes both streams.
 */
package com.privavex.bowdometer_app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtils {
    static void copy(File source, Context context, Uri destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = context.getContentResolver().openOutputStream(destination)) {
            // If the resolver returns no output stream, nothing is copied and no error is raised.
            if (out != null) {
                byte[] buf = new byte[16*1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    static void copy(Context context, Uri source, File destination) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = in != null ? new FileOutputStream(destination) : null) {
            if (in != null) {
                byte[] buf = new byte[16*1024];
                int len;
                // noinspection ConstantConditions
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
}
