package library;

/**
 * The audio file of one chapter and the source that can deliver it.
 */
public class AudioTrack {
    private final String filename;
    private final AudioSource source;

    AudioTrack(String filename, AudioSource source) {
        this.filename = filename;
        this.source = source;
    }

    public String getFilename() {
        return filename;
    }

    public AudioSource getSource() {
        return source;
    }
}
