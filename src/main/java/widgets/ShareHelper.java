/*
 * shareImage and shareVideo differ only in the MIME type they pass to share, which sends the uri
 * as the stream with the text alongside it.
 */
package widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import library.Library;

/**
 * Offers an exported file to other apps through a chooser over ACTION_SEND.
 */
public class ShareHelper {
    private final Activity activity;

    public ShareHelper(Activity activity, Library appDefinition) {
        this.activity = activity;
    }

    public void shareImage(String title, Uri uri, String text) {
        share(title, uri, text, "image/jpeg");
    }

    public void shareVideo(String title, Uri uri, String text) {
        share(title, uri, text, "video/mp4");
    }

    private void share(String title, Uri uri, String text, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The read grant lets the app picked in the chooser open the uri without holding its own
        // permission to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
