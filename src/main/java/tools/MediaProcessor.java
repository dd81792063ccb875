/*
 * Each execute and post records the generation counter when submitted and runs its Runnable only
 * if the counter is unchanged at run time. cancel() bumps the counter and destroys the FFmpeg
 * process started last. Work that is already running is not stopped by the counter, and a post
 * made after cancel() records the new value.
 */
package tools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs media work one job at a time off the main thread, with FFmpeg as a separate program.
 * cancel() stops the running program and drops the results of all work started before it.
 */
public class MediaProcessor {
    /**
     * One worker thread, so jobs, FFmpeg runs included, run in submission order and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int generation;
    /**
     * The FFmpeg process started last, kept for cancel(); it is volatile because cancel() reads it
     * from another thread.
     */
    private volatile Process process;

    public void execute(Runnable work) {
        int started = generation;
        executor.execute(() -> {
            if (started == generation) {
                work.run();
            }
        });
    }

    /**
     * Runs on the main thread, unless cancel() came in between.
     */
    public void post(Runnable result) {
        int started = generation;
        mainHandler.post(() -> {
            if (started == generation) {
                result.run();
            }
        });
    }

    /**
     * Runs FFmpeg with the arguments; the callback gets outPath when it exits with 0.
     */
    public void runFfmpeg(String outPath, Download.Callback callback, String... arguments) {
        execute(() -> {
            String failure;
            try {
                List<String> command = new ArrayList<>();
                command.add(Loader.load(ffmpeg.class));
                // -nostdin keeps FFmpeg from reading input, and -y overwrites outPath without
                // asking.
                command.addAll(Arrays.asList("-hide_banner", "-nostdin", "-y"));
                command.addAll(Arrays.asList(arguments));
                command.add(outPath);
                // Merging stderr into stdout lets one reader drain all output, so a full pipe
                // cannot stall FFmpeg.
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                String last = "";
                try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Only the last line is kept, for use as the failure message.
                    for (String line; (line = output.readLine()) != null; ) {
                        last = line;
                    }
                }
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    post(() -> callback.onSuccess(outPath));
                    return;
                }
                failure = "ffmpeg exit " + exitCode + ": " + last;
            } catch (IOException | RuntimeException e) {
                failure = String.valueOf(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the executor thread.
                Thread.currentThread().interrupt();
                failure = String.valueOf(e);
            }
            Log.w("MediaProcessor", failure);
            String reason = failure;
            post(() -> callback.onFailure(reason));
        });
    }

    public void cancel() {
        // Bumped before the destroy, so queued jobs and pending posts from before are dropped; a
        // destroyed FFmpeg then exits with a non-zero code.
        generation++;
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }
}
