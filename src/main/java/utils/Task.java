package utils;

/**
 * Work that runs in the background, with its progress in percent and a cancel request that the
 * work checks.
 */
public class Task {
    private volatile int progress;
    private volatile boolean cancelled;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
