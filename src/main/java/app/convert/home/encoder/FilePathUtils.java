package app.convert.home.encoder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: whether a path exists, deleting and copying files for the MP4 cache file, and
 * finding the file behind a content Uri, for the path shown in the result dialog.
 */
public final class FilePathUtils {
    /**
     * The downloads Uri built from a document id, kept for the query that follows.
     */
    public static Uri contentUri;

    private FilePathUtils() {
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes the file at the path, if there is one.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Copies the whole file into the stream, then closes the stream so that its target is complete.
     */
    public static void copyFile(File file, OutputStream out) {
        try (InputStream in = new FileInputStream(file); OutputStream target = out) {
            copy(in, target);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The _data column of the first row that the Uri and selection give, or null.
     */
    public static String queryFilePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Whether the file can be reached only by copying it out of its provider: a content Uri of
     * another provider than MediaStore, which keeps no file path of its own.
     */
    public static boolean isResolvableUri(Uri uri) {
        return "content".equalsIgnoreCase(uri.getScheme()) && !MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * Copies the Uri's content into the app's files folder under its display name and returns that
     * file's path, or null if it cannot be read.
     */
    public static String resolvePath(Uri uri, Context context) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        }
        File file = new File(context.getFilesDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
