package widgets;

import audio.Result;

/**
 * Told what state the audio file of an export is in.
 */
public interface ExportListener {
    void onReady(Result result);

    void onError(Result result);

    void onNotFound(Result result);

    void onDownloadRequired(Result result);
}
