package model;

/**
 * An image of the app definition: its type ("background" or "watermark") and asset file.
 */
public class ImageItem {
    private final String type;
    private final String filename;

    public ImageItem(String type, String filename) {
        this.type = type;
        this.filename = filename;
    }

    public String getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }
}
