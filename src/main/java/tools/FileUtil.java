package tools;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public final class FileUtil {
    private FileUtil() {
    }

    public static String joinPath(String folder, String name) {
        return new File(folder, name).getPath();
    }

    /**
     * Adds a file written to a plain path to the media store.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Where chapter audio is kept, whether it came with the app or was downloaded.
     */
    public static File getAudioFolder(Context context) {
        return new File(context.getFilesDir(), "audio");
    }

    /**
     * A new shared media entry (API 29+) for a .jpg (pictures) or .mp4 (videos) file in folder,
     * for example "Movies/App", to write into.
     */
    static Uri insertMedia(Context context, String fileName, String folder) {
        boolean video = fileName.endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        return context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
