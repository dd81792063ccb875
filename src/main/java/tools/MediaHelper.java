/*
 * Builds FFmpeg argument lists for audio extraction and still-image video and hands them to the
 * MediaProcessor, which adds the executable, fixed options and outPath. Downloads run as a job on
 * the same processor, writing to a .part file and renaming it on success. Every listener call goes
 * through processor.post, so a cancel() on the processor drops callbacks still queued from before
 * it. createTaskDialog cancels the given Task on any dialog result.
 */
package tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import dialogs.Dialog;
import downloads.PendingAudio;
import library.AudioTrack;
import library.Reference;
import model.DialogResult;
import model.ProgressStyle;
import tasks.TaskListener;
import utils.Strings;
import utils.Task;
import views.R;

/**
 * The media work of an export (audio extraction, video creation, audio download), run by the
 * MediaProcessor with every callback on the main thread.
 */
public class MediaHelper {
    private final Context context;
    private final MediaProcessor processor;

    public MediaHelper(Context context, MediaProcessor processor) {
        this.context = context;
        this.processor = processor;
    }

    /**
     * Writes the track's audio to outPath as AAC in an .m4a, or copies the audio stream as it is
     * when copyOnly is set.
     */
    public void extractAudio(Reference reference, AudioTrack track, String inPath, String outPath,
                             Download.Callback callback, boolean copyOnly) {
        Log.d("MediaHelper", "audio of " + reference.getReferenceKey() + " from " + track.getFilename());
        // -vn drops any video stream, such as embedded cover art. With copyOnly the audio codec is
        // kept; otherwise the audio is re-encoded to AAC at 128 kbit/s.
        processor.runFfmpeg(outPath, callback, "-i", inPath, "-vn",
                "-c:a", copyOnly ? "copy" : "aac", "-b:a", "128k");
    }

    /**
     * An MP4 that shows the still image for the length of the audio: H.264 video, AAC audio.
     */
    public void createVideo(String imagePath, String audioPath, String outPath, Download.Callback callback) {
        // The image loops at 1 frame per second, and -shortest ends the file when the audio ends.
        // The scale filter rounds each side down to an even number, as yuv420p H.264 needs, so
        // 1081x721 becomes 1080x720. Audio is copied, so it must already suit MP4, like the AAC
        // from extractAudio; faststart puts the index first so playback can start before the whole
        // file is read.
        processor.runFfmpeg(outPath, callback, "-loop", "1", "-framerate", "1", "-i", imagePath,
                "-i", audioPath, "-map", "0:v", "-map", "1:a",
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p", "-r", "1",
                "-c:v", "libopenh264", "-c:a", "copy", "-shortest", "-movflags", "+faststart");
    }

    /**
     * Fetches the source's address joined with the file name into the app's audio folder. A
     * source without a usable address gives onLocationFailed.
     */
    public void startDownload(PendingAudio audio, TaskListener listener) {
        String address = audio.getSource() != null ? audio.getSource().getAddress() : null;
        if (Strings.isEmpty(address)) {
            // Posted rather than called directly, so the listener hears back on the main thread
            // and is skipped after a processor cancel().
            processor.post(() -> listener.onLocationFailed(audio));
            return;
        }
        processor.execute(() -> {
            File folder = FileUtil.getAudioFolder(context);
            File target = new File(folder, audio.getFileName());
            // Bytes go to a .part file, so the final name only ever holds a complete download.
            File part = new File(folder, audio.getFileName() + ".part");
            HttpURLConnection connection;
            try {
                // Nothing is inserted between the address and the file name, so the address must
                // end with its own separator.
                connection = (HttpURLConnection) new URL(address + audio.getFileName()).openConnection();
            } catch (IOException | RuntimeException e) {
                Log.w("MediaHelper", "no location for " + audio.getFileName(), e);
                processor.post(() -> listener.onLocationFailed(audio));
                return;
            }
            try {
                folder.mkdirs();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // This is -1 when the server sends no length, and progress is then not reported.
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    long done = 0;
                    // Cancellation is checked before each read, so it takes effect within one 64
                    // KiB chunk.
                    for (int count; !audio.isCancelled() && (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        done += count;
                        if (total > 0) {
                            // The long arithmetic avoids overflow: 3 MiB done of 12 MiB gives
                            // 3145728*100/12582912 = 25.
                            audio.setProgress((int) (done * 100 / total));
                            processor.post(() -> listener.onProgress(audio));
                        }
                    }
                }
                if (audio.isCancelled()) {
                    part.delete();
                    processor.post(() -> listener.onCancelled(audio));
                } else if (part.renameTo(target)) {
                    audio.setDownloadedFile(target);
                    processor.post(() -> listener.onCompleted(audio));
                } else {
                    // Thrown so that the catch below deletes the .part file and reports onFailed.
                    throw new IOException("cannot write " + target);
                }
            } catch (IOException e) {
                Log.w("MediaHelper", "download failed: " + audio.getFileName(), e);
                part.delete();
                processor.post(() -> listener.onFailed(audio));
            } finally {
                // Runs on every outcome once the connection exists, including cancel and failure.
                connection.disconnect();
            }
        });
    }

    /**
     * A dialog with the task's percent done, whose Cancel cancels the task.
     */
    public Dialog createTaskDialog(Task task) {
        Dialog dialog = new Dialog(context.getString(R.string.Audio_Download_Title),
                context.getString(R.string.Audio_Downloading));
        dialog.setProgressStyle(ProgressStyle.HORIZONTAL);
        dialog.setButtons(EnumSet.of(DialogResult.CANCEL));
        // The only button is Cancel, and any result cancels the task.
        dialog.setListener((view, result) -> task.cancel());
        return dialog;
    }
}
