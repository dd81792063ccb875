package library;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.ImageItem;
import model.ImageList;

/**
 * The app's fonts, images and style look-ups.
 */
public class AppConfig {
    private final Fonts fonts = new Fonts();
    private final ImageList images = new ImageList();
    private final Styles styles;

    AppConfig(JSONObject json, Styles styles) {
        this.styles = styles;
        JSONArray fontList = json.optJSONArray("fonts");
        for (int i = 0; fontList != null && i < fontList.length(); i++) {
            JSONObject font = fontList.optJSONObject(i);
            fonts.add(new Font(font.optString("name"), font.optString("file")));
        }
        JSONArray imageList = json.optJSONArray("images");
        for (int i = 0; imageList != null && i < imageList.length(); i++) {
            JSONObject image = imageList.optJSONObject(i);
            images.add(new ImageItem(image.optString("type"), image.optString("file")));
        }
    }

    public Fonts getFonts() {
        return fonts;
    }

    public ImageList getImages() {
        return images;
    }

    public String getStyleProperty(String selector, String property) {
        return styles.getProperty(selector, property);
    }

    /**
     * A colour name resolves through the current colour scheme; any other value is returned as
     * it is.
     */
    public String getColorProperty(String selector, String property) {
        String value = getStyleProperty(selector, property);
        String named = value != null
                ? styles.getColors().getColor(value, styles.getColorScheme()) : null;
        return named != null ? named : value;
    }

    public static class Font {
        private final String name;
        private final String filename;

        Font(String name, String filename) {
            this.name = name;
            this.filename = filename;
        }

        public String getName() {
            return name;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * The fonts in definition order; the first is the default.
     */
    public static class Fonts {
        private final List<Font> list = new ArrayList<>();

        void add(Font font) {
            list.add(font);
        }

        public int getCount() {
            return list.size();
        }

        public Font getDefaultFont() {
            return list.get(0);
        }

        /**
         * The default font when the name is unknown.
         */
        public Font getFont(String name) {
            for (Font font : list) {
                if (font.getName().equals(name)) {
                    return font;
                }
            }
            return getDefaultFont();
        }
    }
}
