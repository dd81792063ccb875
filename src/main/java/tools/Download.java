package tools;

/**
 * Holds the callback of media work that runs in the background.
 */
public interface Download {

    /**
     * Called on the main thread: progress with a message and percent, then success with the file
     * written or failure with the reason.
     */
    interface Callback {
        void onProgress(String message, int percent);

        void onSuccess(String file);

        void onFailure(String reason);
    }
}
