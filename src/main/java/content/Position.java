package content;

import utils.Point;

/**
 * Where an overlay such as the watermark sits on the image.
 */
public enum Position {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

    /**
     * Reads "bottom-right" and the like; anything else gives BOTTOM_RIGHT.
     */
    public static Position fromString(String value) {
        try {
            return valueOf(value.trim().toUpperCase().replace('-', '_'));
        } catch (RuntimeException e) {
            return BOTTOM_RIGHT;
        }
    }

    /**
     * Top left corner of a width x height box placed at this position, margin pixels in from
     * the edges it touches.
     */
    public static Point getTopLeft(Position position, int imageWidth, int imageHeight,
                                   int width, int height, int margin) {
        String name = position.name();
        int x = name.endsWith("LEFT") ? margin
                : name.endsWith("RIGHT") ? imageWidth - width - margin : (imageWidth - width) / 2;
        int y = name.startsWith("TOP") ? margin : imageHeight - height - margin;
        return new Point(x, y);
    }
}
