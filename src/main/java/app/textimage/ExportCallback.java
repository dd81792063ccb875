/*
 * Receives the result of preparing a chapter's audio for video export and routes it back to
 * TextOnImageFragment. A ready file goes to exportAudio with the stored track and export type, and
 * an error closes the dialog and shows the file name. A missing file gets a RetryCallback attached
 * before the fragment checks for a download.
 */
package app.textimage;

import audio.Result;
import library.AudioTrack;
import widgets.ExportListener;
import widgets.RetryAction;

class ExportCallback implements ExportListener {
    final TextOnImageFragment fragment;
    final AudioTrack audioTrack;
    final int exportType;

    ExportCallback(TextOnImageFragment fragment, AudioTrack audioTrack,
                   int exportType) {
        this.fragment = fragment;
        this.audioTrack = audioTrack;
        this.exportType = exportType;
    }

    @Override
    public void onReady(Result result) {
        String filename = result.getItem().getPath();
        fragment.exportAudio(audioTrack, filename, exportType);
    }

    @Override
    public void onError(Result result) {
        fragment.dismissDialog();
        String file = result.getItem().getName();
        fragment.showFileError(file);
    }

    @Override
    public void onNotFound(Result result) {
        // A missing file is handled the same as one that needs downloading.
        onDownloadRequired(result);
    }

    @Override
    public void onDownloadRequired(Result result) {
        fragment.dismissDialog();
        RetryAction callback = new RetryCallback(this, result);
        result.setRetryAction(callback);
        fragment.checkAudioDownload();
    }
}
