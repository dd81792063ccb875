package library;

/**
 * One chapter of a book; the audio file is null when the chapter has none.
 */
public class Chapter {
    private final AudioTrack audioFile;

    Chapter(AudioTrack audioFile) {
        this.audioFile = audioFile;
    }

    public AudioTrack getAudioFile() {
        return audioFile;
    }
}
