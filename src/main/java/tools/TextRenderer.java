/*
 * Lays out the main text and an optional reference text as two StaticLayouts whose size, wrap
 * width and place are percentages of the image. Both public methods build them through
 * createLayouts, so the height measureTextHeight reports is the height drawText stacks and
 * returns. drawText can shade the box first, then draws the reference right under the text.
 */
package tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.graphics.ColorUtils;

import model.Alignment;
import model.ShadowType;
import model.TextSettings;
import utils.Strings;

/**
 * Draws the text and the reference text under it inside the box that the settings give, and
 * measures the same layout.
 */
public class TextRenderer {

    public int measureTextHeight(TextSettings settings, FontFace typeface, String text, String refText) {
        StaticLayout[] layouts = createLayouts(settings, typeface, text, refText);
        return getHeight(layouts);
    }

    /**
     * Returns the height drawn, in pixels.
     */
    public int drawText(Canvas canvas, TextSettings settings, FontFace typeface, String text, String refText) {
        StaticLayout[] layouts = createLayouts(settings, typeface, text, refText);
        int height = getHeight(layouts);
        float left = settings.getPositionX() * settings.getImageWidth() / 100f;
        // Centring uses the stacked height: on a 720 px image a 300 px block gets top (720 - 300)
        // / 2 = 210.
        float top = settings.getVerticalAlign() == Alignment.CENTER
                ? (settings.getImageHeight() - height) / 2f
                : settings.getPositionY() * settings.getImageHeight() / 100f;
        // Opacity is a fraction here: 0.5 gives alpha 127 after the int cast. The shade spans the
        // wrap width, not the ink of the text.
        if (settings.getOpacity() > 0) {
            // darken the picture under the text box
            Paint shade = new Paint();
            shade.setColor(Color.argb((int) (settings.getOpacity() * 255), 0, 0, 0));
            canvas.drawRect(left, top, left + layouts[0].getWidth(), top + height, shade);
        }
        // Save and restore keep these translations off anything drawn on the canvas later.
        canvas.save();
        canvas.translate(left, top);
        for (StaticLayout layout : layouts) {
            if (layout != null) {
                layout.draw(canvas);
                // Moving down by each layout's height stacks the reference under the text.
                canvas.translate(0, layout.getHeight());
            }
        }
        canvas.restore();
        return height;
    }

    private int getHeight(StaticLayout[] layouts) {
        return layouts[0].getHeight() + (layouts[1] != null ? layouts[1].getHeight() : 0);
    }

    /**
     * The text, then the reference text (null when there is none) at refTextScale percent of
     * the size.
     */
    private StaticLayout[] createLayouts(TextSettings settings, FontFace typeface, String text, String refText) {
        // Size is a percent of image height, so 10 on 720 px gives 72 px; width is a percent of
        // image width, kept at least 1 px.
        float size = settings.getTextSize() * settings.getImageHeight() / 100f;
        int width = Math.max(1, (int) (settings.getTextWidth() * settings.getImageWidth() / 100f));
        StaticLayout textLayout = createLayout(settings, typeface, text, size, width,
                settings.isBold(), settings.isItalic());
        // A null or empty reference gives a null second layout; scale 50 on 72 px text gives 36
        // px.
        StaticLayout refLayout = Strings.isNotEmpty(refText)
                ? createLayout(settings, typeface, refText, size * settings.getRefTextScale() / 100f,
                width, settings.isRefBold(), settings.isRefItalic())
                : null;
        return new StaticLayout[]{textLayout, refLayout};
    }

    private StaticLayout createLayout(TextSettings settings, FontFace typeface, String text,
                                      float size, int width, boolean bold, boolean italic) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface != null ? typeface.getTypeface() : Typeface.DEFAULT);
        paint.setTextSize(Math.max(size, 1));
        paint.setFakeBoldText(bold);
        paint.setTextSkewX(italic ? -0.25f : 0);
        // lightness 50 is the colour as picked, 100 is white
        int color = Util.parseColor(settings.getColor(), Color.WHITE);
        // The blend ratio (lightness - 50) / 50 puts 75 halfway between the colour and white.
        paint.setColor(ColorUtils.blendARGB(color, Color.WHITE, (settings.getLightness() - 50) / 50f));
        // Strength 0.1 at 72 px gives radius 7.2 and a shadow offset of 3.6 px down and right;
        // glow reads the paint's colour, so it must follow setColor.
        float radius = settings.getShadowStrength() * size;
        if (settings.getShadowType() == ShadowType.SHADOW && radius > 0) {
            paint.setShadowLayer(radius, radius / 2, radius / 2, Color.BLACK);
        } else if (settings.getShadowType() == ShadowType.GLOW && radius > 0) {
            paint.setShadowLayer(radius, 0, 0, paint.getColor());
        }
        Layout.Alignment alignment;
        switch (settings.getTextAlign()) {
            case LEFT:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case RIGHT:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
        }
        // spacing is a percent of the text size added to each line
        return new StaticLayout(text, paint, width, alignment, 1, settings.getSpacing() * size / 100f, false);
    }
}
