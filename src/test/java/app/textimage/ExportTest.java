/*
 * Drives the export actions of the editor's menu through Robolectric and checks what they produce:
 * item 202 saves and 200 shares a JPEG, while 203 saves and 201 shares an MP4 built with the
 * chapter's audio. Media the app inserts are caught in one byte buffer through the content
 * resolver shadow, and ffmpeg and ffprobe from JavaCPP make a test tone and inspect the finished
 * video. Work that leaves the main thread is awaited by waitFor, which idles the main looper
 * between sleeps. Tests that need a download serve the tone from a local HTTP server that
 * stopServer shuts after each test.
 */
package app.textimage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.ffmpeg.ffprobe;
import org.bytedeco.javacpp.Loader;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import tools.FileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14-18: the exports from MainActivity's action bar, with a tone as the chapter's audio.
 */
public class ExportTest extends EditorRobot {
    /**
     * Receives whatever the app writes for the first inserted media item; JUnit makes a new
     * instance for each test, so every test starts with an empty buffer.
     */
    private final ByteArrayOutputStream media = new ByteArrayOutputStream();
    /**
     * Stays null unless a test starts a server, which is why stopServer checks it; stopping with
     * no delay frees the fixed port for the next test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void catchMedia(Uri collection) {
        // The first item inserted into a collection is expected to get id 1, as sharesImage
        // asserts, so only that URI is routed into the buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(collection + "/1"), media);
    }

    private File audioFile() {
        // The chapter's audio is looked up by this name, so creating, corrupting or leaving out
        // this file steers which branch an export takes.
        return new File(FileUtil.getAudioFolder(activity), "JHN003.mp3");
    }

    /**
     * A two second 440 Hz tone as an MP3.
     */
    private static File makeTone(File file) throws Exception {
        file.getParentFile().mkdirs();
        // -y lets ffmpeg overwrite an existing file, and the lavfi sine source makes audio without
        // any input file.
        Process process = new ProcessBuilder(Loader.load(ffmpeg.class), "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=2", file.getPath()).redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps ffmpeg from blocking on a full pipe; a
        // non-zero exit fails the test at once.
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return file;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 polls of 100 ms, about 60 seconds; idling after each sleep delivers results
        // that background work posted to the main thread.
        for (int wait = 0; wait < 600 && !done.getAsBoolean(); wait++) {
            TimeUnit.MILLISECONDS.sleep(100);
            idle();
        }
        // Checked again after the loop so that running out of polls fails with "timed out" rather
        // than passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The streams and duration of the saved MP4, as ffprobe reports them.
     */
    private String probeVideo() throws Exception {
        File video = File.createTempFile("export", ".mp4");
        Files.write(video.toPath(), media.toByteArray());
        // -v error keeps ffprobe quiet except for errors, and nw=1 drops section wrappers, so the
        // report is plain lines such as codec_name=h264 and duration=2.04.
        Process process = new ProcessBuilder(Loader.load(ffprobe.class), "-v", "error", "-show_entries",
                "stream=codec_name,codec_type:format=duration", "-of", "default=nw=1", video.getPath()).start();
        String report = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return report;
    }

    private void assertVideoSaved() throws Exception {
        // The toast is the signal that the background export finished, so the buffer is read only
        // after it appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saved to Movies/TextOnImage/John_3_16.mp4", ShadowToast.getTextOfLatestToast());
        String report = probeVideo();
        assertTrue(report, report.contains("codec_name=h264") && report.contains("codec_type=video"));
        assertTrue(report, report.contains("codec_name=aac") && report.contains("codec_type=audio"));
        // The greedy leading pattern keeps the last duration= value, e.g. "duration=2.043000"
        // gives 2.043; the two second tone passes a window from 1.5 to 3.5 seconds.
        float seconds = Float.parseFloat(report.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
        assertTrue(report, seconds > 1.5 && seconds < 3.5);
    }

    @Test
    public void savesImage() {
        catchMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Bitmap picture = picture();
        // Menu item 202 is the image save; the saved JPEG must decode to the editor picture's
        // exact width and height.
        shadowOf(activity).clickMenuItem(202);
        idle();
        Bitmap saved = BitmapFactory.decodeByteArray(media.toByteArray(), 0, media.size());
        assertEquals(picture.getWidth(), saved.getWidth());
        assertEquals(picture.getHeight(), saved.getHeight());
        assertEquals("Saved to Pictures/TextOnImage/John_3_16.jpg", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesImage() {
        catchMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Item 200 shares the image: the chooser wraps a send intent whose stream is the inserted
        // image and whose text is the reference.
        shadowOf(activity).clickMenuItem(200);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("John 3:16", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(media.size() > 0);
    }

    @Test
    public void savesVideoWithChapterAudio() throws Exception {
        makeTone(audioFile());
        catchMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Item 203 saves the video with the tone already on the device, so no download question
        // comes up.
        shadowOf(activity).clickMenuItem(203);
        assertVideoSaved();
    }

    @Test
    public void sharesVideo() throws Exception {
        makeTone(audioFile());
        catchMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Item 201 shares the video; the video is built in the background, so the test waits until
        // the chooser activity is started.
        shadowOf(activity).clickMenuItem(201);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(probeVideo().contains("codec_type=video"));
    }

    @Test
    public void unreadableAudioShowsFileError() {
        // A directory at the audio file's path makes the file present by name but unreadable;
        // mkdirs returns true only if it made it, so the path was free before.
        assertTrue(audioFile().mkdirs());
        shadowOf(activity).clickMenuItem(203);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The file JHN003.mp3 could not be read.", shadowOf(dialog).getMessage());
    }

    @Test
    public void ffmpegFailureClosesTheDialog() throws Exception {
        audioFile().getParentFile().mkdirs();
        // Text bytes in place of MP3 data make the media work fail after it has started.
        Files.write(audioFile().toPath(), "not audio".getBytes());
        shadowOf(activity).clickMenuItem(203);
        // Read without idling, so the progress dialog must already be showing when the click
        // returns.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Creating video…", shadowOf(progress).getMessage());
        waitFor(() -> !progress.isShowing());
        // No toast means the failed run reported no save.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheMediaWork() throws Exception {
        makeTone(audioFile());
        shadowOf(activity).clickMenuItem(203);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A fixed three second wait instead of waitFor, because success here is that nothing
        // happens; any late toast would break the null check.
        for (int wait = 0; wait < 30; wait++) {
            TimeUnit.MILLISECONDS.sleep(100);
            idle();
        }
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Serves a tone as /JHN003.mp3 on the address that the app definition gives.
     */
    private AtomicInteger serveTone() throws Exception {
        byte[] tone = Files.readAllBytes(makeTone(File.createTempFile("tone", ".mp3")).toPath());
        AtomicInteger requests = new AtomicInteger();
        // Binds the loopback port on which the app looks for chapter audio; the returned counter
        // lets tests prove one download or none.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/JHN003.mp3", exchange -> {
            requests.incrementAndGet();
            // A fixed content length equal to the tone's size, so the client gets the whole MP3
            // and a clean end of stream.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        return requests;
    }

    @Test
    public void downloadsMissingAudioAfterYes() throws Exception {
        AtomicInteger requests = serveTone();
        catchMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // With no local audio file the app first asks before downloading.
        shadowOf(activity).clickMenuItem(203);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download audio", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertVideoSaved();
        assertEquals(1, requests.get());
        // The downloaded tone must be kept where later exports find it.
        assertTrue(audioFile().isFile());
    }

    @Test
    public void downloadsAtOnceOnUnmeteredNetwork() throws Exception {
        AtomicInteger requests = serveTone();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network counts as unmetered, so the export proceeds without any button
        // being clicked and still downloads exactly once.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        catchMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        shadowOf(activity).clickMenuItem(203);
        assertVideoSaved();
        assertEquals(1, requests.get());
    }

    @Test
    public void failedDownloadClosesTheDialog() throws Exception {
        // The server has no handler, so the audio request fails while the connection itself
        // succeeds.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.start();
        shadowOf(activity).clickMenuItem(203);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Downloading audio…", shadowOf(progress).getMessage());
        waitFor(() -> !progress.isShowing());
        // A failed download must leave no partial file behind, or the next export would try to use
        // it.
        assertFalse(audioFile().exists());
    }

    @Test
    public void noClosesTheConfirmation() throws Exception {
        AtomicInteger requests = serveTone();
        shadowOf(activity).clickMenuItem(203);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Declining must send no request and create no file.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertEquals(0, requests.get());
        assertFalse(audioFile().exists());
    }

    @Test
    public void withoutNetworkAsksToConnect() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app shows a toast and starts nothing, not even the
        // confirmation path.
        shadowOf(manager).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(203);
        idle();
        assertEquals("Connect to the internet to download the audio for this chapter.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
