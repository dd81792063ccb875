/*
 * Maps a font name through the app config to a font entry, then reuses one Typeface for each entry
 * name for the life of this manager.
 */
package tools;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import library.AppConfig;
import library.Library;

/**
 * Loads the app's asset fonts once each.
 */
public class FontManager {
    private final Map<String, FontFace> fonts = new HashMap<>();

    /**
     * An unknown name gives the default font.
     */
    public FontFace getTypeface(Context context, Library library, String fontName) {
        AppConfig.Font font = library.getAppConfig().getFonts().getFont(fontName);
        // Keyed by the resolved name, so an unknown name and the default font share one cache
        // entry.
        FontFace face = fonts.get(font.getName());
        if (face == null) {
            face = new FontFace(Typeface.createFromAsset(context.getAssets(), font.getFilename()));
            fonts.put(font.getName(), face);
        }
        return face;
    }
}
