package editor;

import android.net.Uri;

/**
 * The host of the editor, told where an export was saved. The Uri is null when the file was
 * written to a plain path.
 */
public interface Editor {
    void onImageSaved(String path, Uri uri);

    void onVideoSaved(String path, Uri uri, String imagePath);
}
