package c.f.b.b.h.a;

import app.convert.home.encoder.FilePathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the output folders and the MP4 cache file.
 */
public final class xu {
    private xu() {
    }

    /**
     * Whether anything exists at the path.
     */
    public static boolean c(String path) {
        return FilePathUtils.fileExists(path);
    }

    /**
     * Deletes the file at the path, if there is one.
     */
    public static boolean b(String path) {
        return new File(path).delete();
    }

    /**
     * Copies the whole file into the stream, then closes the stream so that its target is complete.
     */
    public static void a(File file, OutputStream out) {
        try (InputStream in = new FileInputStream(file); OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                target.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
