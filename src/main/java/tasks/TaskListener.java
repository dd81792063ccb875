/*
 * Download callbacks; MediaHelper.startDownload posts them on the main thread and passes the
 * PendingAudio as the Task.
 */
package tasks;

import downloads.PendingAudio;
import utils.Task;

public interface TaskListener {
    void onProgress(Task task);

    void onCompleted(Task task);

    void onFailed(Task task);

    void onCancelled(Task task);

    void onAudioCompleted(PendingAudio audio);

    void onLocationFailed(PendingAudio audio);
}
