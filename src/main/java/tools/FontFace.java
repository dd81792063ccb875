package tools;

import android.graphics.Typeface;

/**
 * A font of the app, loaded as a typeface.
 */
public class FontFace {
    private final Typeface typeface;

    public FontFace(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
