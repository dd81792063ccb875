/*
 * Starts MainActivity under Robolectric with text taken from system properties, saves a picture of
 * its window, and can then run one menu action, printing what it shows and produces. launch builds
 * and lays out the activity, draws the decor view, and hands off to export when an action is
 * given. export routes the media URIs to files under target, places any chapter audio, clicks the
 * item, then polls until a toast or a started activity shows the action is done.
 */
package app.textimage;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import tools.FileUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: opens MainActivity with -Dreference, -Dtext and -DrefText, draws its
 * window into target/launch.png and prints the path. -Daction=200..203 then runs that export
 * (-Daudio=FILE puts the chapter's audio on the device first; a Yes/No question is answered
 * Yes); saved media go to target/launch.jpg or target/launch.mp4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_REFERENCE, System.getProperty("reference"))
                .putExtra(MainActivity.EXTRA_TEXT, System.getProperty("text"))
                .putExtra(MainActivity.EXTRA_REF_TEXT, System.getProperty("refText"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs posted work so the layout is finished before the window is measured and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out to a non-zero size.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        if (System.getProperty("action") != null) {
            export(activity, Integer.parseInt(System.getProperty("action")));
        }
    }

    private void export(MainActivity activity, int action) throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Suppliers open the target files only when the app actually writes that URI, so an image
        // action never creates launch.mp4.
        resolver.registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"),
                () -> open("target/launch.jpg"));
        resolver.registerOutputStreamSupplier(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"),
                () -> open("target/launch.mp4"));
        if (System.getProperty("audio") != null) {
            File audio = new File(System.getProperty("audio"));
            File folder = FileUtil.getAudioFolder(activity);
            folder.mkdirs();
            // The copy keeps the given file's name, so it is found only if it is named as the app
            // expects for the chapter, such as JHN003.mp3.
            Files.copy(audio.toPath(), new File(folder, audio.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(activity).clickMenuItem(action);
        AlertDialog shown = null;
        // Stops at the first toast or started activity, or after 600 rounds of about 100 ms each.
        for (int wait = 0; wait < 600 && ShadowToast.getTextOfLatestToast() == null
                && shadowOf(activity).peekNextStartedActivity() == null; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Remembering the last answered dialog answers each new one once; a progress dialog
            // without a positive button is printed but left alone.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
            Thread.sleep(100);
        }
        System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        // Takes the started chooser and prints the stream and text of the send intent inside it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("Shared: " + send.getParcelableExtra(Intent.EXTRA_STREAM) + " \""
                    + send.getStringExtra(Intent.EXTRA_TEXT) + "\"");
        }
    }

    /**
     * The supplier lambda cannot throw a checked exception, so a file that cannot be opened
     * becomes an unchecked failure.
     */
    private static FileOutputStream open(String path) {
        try {
            System.out.println("Media written to " + new File(path).getAbsolutePath());
            return new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
