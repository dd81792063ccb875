/*
 * Wraps the app's JSON style definition. "styles" maps selectors to property objects, "colors"
 * maps scheme names to objects of named colours, and "color-scheme" names the current scheme. A
 * missing or non-object "styles" or "colors" entry becomes an empty object, so lookups give null
 * instead of throwing. getProperty and getColor each do two optional lookups, and a miss at either
 * level gives null.
 */
package library;

import org.json.JSONObject;

/**
 * Style properties by selector, and named colours per colour scheme.
 */
public class Styles {
    private final JSONObject styles;
    private final Colors colors;
    private final String colorScheme;

    Styles(JSONObject json) {
        JSONObject styleList = json.optJSONObject("styles");
        styles = styleList != null ? styleList : new JSONObject();
        JSONObject colorList = json.optJSONObject("colors");
        colors = new Colors(colorList != null ? colorList : new JSONObject());
        colorScheme = json.optString("color-scheme");
    }

    public Colors getColors() {
        return colors;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    String getProperty(String selector, String property) {
        JSONObject style = styles.optJSONObject(selector);
        return style != null ? style.optString(property, null) : null;
    }

    public static class Colors {
        private final JSONObject schemes;

        Colors(JSONObject schemes) {
            this.schemes = schemes;
        }

        /**
         * Null when the scheme does not name that colour.
         */
        public String getColor(String name, String scheme) {
            JSONObject colors = schemes.optJSONObject(scheme);
            return colors != null ? colors.optString(name, null) : null;
        }
    }
}
