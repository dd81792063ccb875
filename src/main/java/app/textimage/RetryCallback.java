/*
 * Retry action that ExportCallback attaches to an audio Result. Retrying reopens the export
 * progress dialog and replays onReady with that same result.
 */
package app.textimage;

import audio.Result;
import widgets.RetryAction;

class RetryCallback implements RetryAction {
    final ExportCallback exportCallback;
    final Result result;

    RetryCallback(ExportCallback exportCallback, Result result) {
        this.exportCallback = exportCallback;
        this.result = result;
    }

    @Override
    public void onRetry() {
        exportCallback.fragment.showExportProgress(exportCallback.exportType);
        exportCallback.onReady(result);
    }
}
