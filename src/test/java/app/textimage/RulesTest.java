/*
 * Checks, under Robolectric, the rules the editor builds on: text wrapping, measuring and
 * alignment in TextRenderer, watermark placement, colour parsing with a fallback, pixel
 * adjustment, and reading references and the bundled app definition. Text tests draw onto a 1000
 * by 1000 bitmap and find the bounding box of every pixel that is not fully transparent, so layout
 * is judged by the ink it leaves. The settings helper fixes one text box that the alignment bounds
 * rely on.
 */
package app.textimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import content.Position;
import library.Library;
import library.Project;
import library.Reference;
import model.Alignment;
import model.TextAlign;
import model.TextSettings;
import model.UnitType;
import tools.TextRenderer;
import tools.Util;
import utils.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the editor's jobs rest on: text layout, watermark placement, colours and image
 * adjustment.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String LONG = "For God so loved the world, that he gave his only Son, that whoever believes";
    private final TextRenderer renderer = new TextRenderer();

    /**
     * The text box starts at 20% of the 1000 pixel width and is 50% wide, so it spans x = 200 to
     * 700 with its centre at 450.
     */
    private static TextSettings settings(TextAlign align) {
        TextSettings settings = new TextSettings();
        settings.setImageWidth(1000);
        settings.setImageHeight(1000);
        settings.setTextSize(UnitType.PERCENT, 5);
        settings.setPositionX(20);
        settings.setTextWidth(50);
        settings.setTextAlign(align);
        return settings;
    }

    /**
     * Left, top, right and bottom of the drawn pixels.
     */
    private int[] draw(TextSettings settings, String text, String refText) {
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        int height = renderer.drawText(new Canvas(bitmap), settings, null, text, refText);
        // Drawing must report the same height that measuring predicts, so callers can size layouts
        // from measureTextHeight alone.
        assertEquals(renderer.measureTextHeight(settings, null, text, refText), height);
        // Starts inverted, so if nothing is drawn the box stays {1000, 1000, -1, -1} and any
        // bounds check fails.
        int[] box = {1000, 1000, -1, -1};
        for (int y = 0; y < 1000; y++) {
            for (int x = 0; x < 1000; x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box;
    }

    @Test
    public void wrapsInsideTheBoxAndMeasuresWhatItDraws() {
        TextSettings settings = settings(TextAlign.CENTER);
        int oneLine = renderer.measureTextHeight(settings, null, "God", null);
        int wrapped = renderer.measureTextHeight(settings, null, LONG, null);
        // The long verse must wrap into more than three lines inside the 500 pixel box.
        assertTrue(wrapped > 3 * oneLine);
        int[] box = draw(settings, LONG, "John 3:16");
        // Ink must stay inside the 200 to 700 box even with the reference line added.
        assertTrue(box[0] >= 200 && box[2] < 700);
        settings.setSpacing(UnitType.PERCENT, 50);
        assertTrue(renderer.measureTextHeight(settings, null, LONG, null) > wrapped);
        settings.setRefTextScale(100);
        // At a scale of 100 the reference line is as tall as the text, so two lines, less 2 pixels
        // of rounding.
        assertTrue(renderer.measureTextHeight(settings, null, "God", "John 3:16") > 2 * oneLine - 2);
    }

    @Test
    public void alignsHorizontallyAndVertically() {
        int[] left = draw(settings(TextAlign.LEFT), "God", null);
        int[] right = draw(settings(TextAlign.RIGHT), "God", null);
        int[] center = draw(settings(TextAlign.CENTER), "God", null);
        // A few pixels of slack allow for side bearings, since glyph ink rarely starts exactly at
        // the box edge.
        assertTrue(left[0] < 210 && right[2] > 690);
        // The midpoint of the inked box, e.g. (430 + 470) / 2 = 450, must be within 5 pixels of
        // the box centre.
        assertEquals(450, (center[0] + center[2]) / 2, 5);
        // CENTER centres the block; NONE puts its top at positionY
        assertEquals(500, (center[1] + center[3]) / 2, 15);
        TextSettings placed = settings(TextAlign.CENTER);
        placed.setVerticalAlign(Alignment.NONE);
        placed.setPositionY(UnitType.PERCENT, 10);
        int[] top = draw(placed, "God", null);
        // 10% of 1000 puts the top at 100; up to 30 pixels is allowed for the space between the
        // line top and the glyphs.
        assertTrue(top[1] >= 100 && top[1] < 130);
    }

    @Test
    public void placesWatermark() {
        // A 216 by 54 mark on a 1080 by 720 image with a 24 pixel margin: bottom right gives x =
        // 1080 − 216 − 24 = 840 and y = 720 − 54 − 24 = 642.
        Point bottomRight = Position.getTopLeft(Position.fromString("bottom-right"), 1080, 720, 216, 54, 24);
        assertEquals(1080 - 216 - 24, bottomRight.getX());
        assertEquals(720 - 54 - 24, bottomRight.getY());
        Point topCenter = Position.getTopLeft(Position.fromString("top-center"), 1080, 720, 216, 54, 24);
        // Centred across: (1080 − 216) / 2 = 432, with the margin of 24 from the top.
        assertEquals(432, topCenter.getX());
        assertEquals(24, topCenter.getY());
        // Unknown and null names both fall back to bottom right.
        assertEquals(Position.BOTTOM_RIGHT, Position.fromString("nowhere"));
        assertEquals(Position.BOTTOM_RIGHT, Position.fromString(null));
    }

    @Test
    public void parsesColorsWithFallback() {
        assertEquals(Color.RED, Util.parseColor("#FF0000", Color.WHITE));
        // An eight digit value keeps its own alpha, here 0x80, rather than being made opaque.
        assertEquals(0x80FF0000, Util.parseColor("#80FF0000", Color.WHITE));
        // Text that is not a colour, and null, return the given fallback.
        assertEquals(Color.WHITE, Util.parseColor("TextColor", Color.WHITE));
        assertEquals(Color.BLACK, Util.parseColor(null, Color.BLACK));
        TextSettings settings = new TextSettings();
        settings.setColor(0x7F123456);
        // The colour kept by TextSettings must read back with its alpha of 0x7F intact.
        assertEquals(0x7F123456, Util.parseColor(settings.getColor(), Color.WHITE));
    }

    @Test
    public void adjustsImagePixels() {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(200, 40, 40));
        // All zero adjustments must leave a pixel unchanged.
        assertEquals(red.getPixel(0, 0), Util.adjustImage(red, 0, 0, 0).getPixel(0, 0));
        int grey = Util.adjustImage(red, -80, 0, 0).getPixel(0, 0);
        // The source has red 200 and green 40, a gap of 160; a −80 in the second argument must cut
        // that gap below half.
        assertTrue(Color.red(grey) - Color.green(grey) < 160 / 2);
        int rotated = Util.adjustImage(red, 0, 60, 0).getPixel(0, 0);
        // A 60 in the third argument must move red far enough that green overtakes it.
        assertTrue(Color.green(rotated) > Color.red(rotated));
        int flat = Util.adjustImage(red, 0, 0, -100).getPixel(0, 0);
        // −100 in the last argument must make red and green equal within 2.
        assertEquals(Color.red(flat), Color.green(flat), 2);
        // The source bitmap must stay unchanged, so adjustImage leaves its input as it was.
        assertEquals(Color.rgb(200, 40, 40), red.getPixel(0, 0));
    }

    @Test
    public void readsReferencesAndTheAppDefinition() {
        Reference reference = new Reference("C01.JHN.3.16");
        // The third dot-separated part, 3 in C01.JHN.3.16, is the chapter.
        assertEquals(3, reference.getChapterNumber());
        Reference none = new Reference(null);
        assertNull(none.getCollectionId());
        // A null reference gives no collection and chapter 0.
        assertEquals(0, none.getChapterNumber());
        Library library = Library.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("John 3:16", library.getShareText(reference));
        // A book absent from the definition falls back to the raw reference string as share text.
        assertEquals("C01.XYZ.1", library.getShareText(new Reference("C01.XYZ.1")));
        assertNull(library.getBookCollection(none.getCollectionId()));
        assertEquals("#FFFFFF", library.getAppConfig().getColorProperty("ui.text-on-image", "color"));
        Project project = library.getBookCollection("C01");
        // Fonts are chosen per book within one collection, so John and Psalms differ.
        assertEquals("DejaVu Serif", project.getFont(project.getBook("JHN")));
        assertEquals("DejaVu Sans", project.getFont(project.getBook("PSA")));
        // Psalm 1 has no audio file in the definition.
        assertNull(project.getBook("PSA").getChapter(1).getAudioFile());
    }
}
