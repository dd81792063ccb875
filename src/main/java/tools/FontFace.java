package tools;

import android.graphics.Typeface;

/**
 * A font of the app, loaded as a typeface.
 */
public class FontFace {
    private final String name;
    private final Typeface typeface;

    public FontFace(String name, Typeface typeface) {
        this.name = name;
        this.typeface = typeface;
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
