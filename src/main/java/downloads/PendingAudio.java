package downloads;

import java.io.File;

import library.AudioSource;
import library.Entry;
import library.Project;
import utils.Task;

/**
 * A chapter audio file to download from its source into the app's audio folder.
 */
public class PendingAudio extends Task {
    private final String fileName;
    private final AudioSource source;
    private File downloadedFile;

    public PendingAudio(Project project, Entry entry, String fileName, AudioSource source) {
        this.fileName = fileName;
        this.source = source;
    }

    public String getFileName() {
        return fileName;
    }

    public AudioSource getSource() {
        return source;
    }

    public File getDownloadedFile() {
        return downloadedFile;
    }

    public void setDownloadedFile(File downloadedFile) {
        this.downloadedFile = downloadedFile;
    }
}
