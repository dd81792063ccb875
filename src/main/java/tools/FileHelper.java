package tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files that come from or go to other apps: picked content, FileProvider Uris and shared media.
 */
public class FileHelper {
    private final Context context;

    public FileHelper(Context context) {
        this.context = context;
    }

    /**
     * Where picked content is copied to, so that it can be read by path.
     */
    private File getImportFolder() {
        return new File(context.getCacheDir(), "import");
    }

    public void prepare() {
        getImportFolder().mkdirs();
    }

    /**
     * A readable local path for the Uri: the file itself, or a copy of the content. Null when the
     * content cannot be read.
     */
    public String getFilePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        prepare();
        File copy = new File(getImportFolder(), getDisplayName(uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            copy(in, new FileOutputStream(copy));
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            Log.w("FileHelper", "cannot read " + uri, e);
            return null;
        }
    }

    private String getDisplayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0)).getName();
            }
        } catch (RuntimeException e) {
            Log.w("FileHelper", "no name for " + uri, e);
        }
        return "picked-" + Math.abs(uri.toString().hashCode());
    }

    public Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Pictures for a .jpg, Movies for an .mp4.
     */
    public String getMediaFolder(String fileName) {
        return fileName.endsWith(".mp4") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
    }

    /**
     * Copies the file into shared media; null when it could not be copied.
     */
    public Uri copyToMedia(String path, String folder, String fileName) {
        Uri uri = FileUtil.insertMedia(context, fileName, folder);
        if (uri != null) {
            try (InputStream in = new FileInputStream(path)) {
                copy(in, context.getContentResolver().openOutputStream(uri));
                return uri;
            } catch (IOException e) {
                Log.w("FileHelper", "cannot copy " + path, e);
            }
        }
        return null;
    }

    /**
     * Copies everything and closes the output.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[65536];
            for (int count; (count = in.read(buffer)) > 0; ) {
                target.write(buffer, 0, count);
            }
        }
    }
}
