/*
 * Tests on EditorRobot: each starts with a freshly opened editor and works its controls as a user
 * would. Most wrap one action in assertChanges, so every step must redraw the picture by itself,
 * and several also check the settings the action left. The default picture is 720 px wide; one
 * test reopens the editor after editing a shared style object and restores it afterward.
 */
package app.textimage;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import library.Library;
import library.Styles;
import model.ImageSource;
import model.TextAlign;
import model.TextSettings;
import model.UnitType;
import tools.TextRenderer;
import tools.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-13, each driven through MainActivity's editor.
 */
public class EditorTest extends EditorRobot {

    /**
     * True only for these three exact opaque colours, used to recognise the default background at
     * a point.
     */
    private static boolean isBackground(int pixel) {
        return pixel == Color.rgb(0x1A, 0x3A, 0x6B) || pixel == Color.rgb(0x1F, 0x51, 0x30)
                || pixel == Color.rgb(0x5B, 0x2A, 0x4E);
    }

    @Test
    public void opensWithFittedTextOverBackgroundAndWatermark() {
        Bitmap picture = picture();
        assertEquals(720, picture.getWidth());
        assertTrue(isBackground(picture.getPixel(2, 2)));
        // watermark 20% wide, 24 px in from the bottom right corner
        assertEquals(Color.rgb(0xFF, 0xD5, 0x4F), picture.getPixel(720 - 24 - 10, 720 - 24 - 5));
        // Counts pure white pixels over the whole 720 x 720 picture; more than 5000 of its 518400
        // means text was drawn.
        int[] pixels = new int[720 * 720];
        picture.getPixels(pixels, 0, 720, 0, 0, 720, 720);
        int white = 0;
        for (int pixel : pixels) {
            white += pixel == Color.WHITE ? 1 : 0;
        }
        assertTrue("text drawn", white > 5000);
        // auto-fit: at most 80% of the height at the fitted size, at least 90% at the slider's top
        TextSettings fit = new TextSettings();
        // A copy, so changing the size for measuring leaves the fragment's own settings alone.
        fit.copyFrom(settings());
        assertTrue(new TextRenderer().measureTextHeight(fit, field("typeface"), TEXT, "John 3:16") <= 720 * .8f);
        // At 720 px the two bounds are 576 px at the fitted size and 648 px at the slider's top.
        fit.setTextSize(UnitType.PERCENT, field("maxSizePercent"));
        assertTrue(new TextRenderer().measureTextHeight(fit, field("typeface"), TEXT, "John 3:16") >= 720 * .9f);
    }

    @Test
    public void picksBuiltInBackground() {
        RecyclerView grid = list(0);
        assertEquals(4, grid.getAdapter().getItemCount());
        String current = settings().getImagePath();
        // Chooses position 2 when the current path ends in bg1.png, else 1, so the final check can
        // expect a new path.
        int tile = current.endsWith("bg1.png") ? 2 : 1;
        assertChanges(() -> grid.findViewHolderForAdapterPosition(tile).itemView.performClick());
        assertNotEquals(current, settings().getImagePath());
    }

    @Test
    public void picksBackgroundFromDevice() throws Exception {
        File image = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Position 0 starts the device picker; the test answers it with the red file.
        list(0).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        idle();
        assertEquals(ImageSource.STORAGE, settings().getImageSource());
        // The picture takes the photo's own 300 px width instead of 720.
        assertEquals(Color.RED, picture().getPixel(2, 2));
        assertEquals(300, picture().getWidth());
    }

    @Test
    public void picksFont() {
        RecyclerView fonts = list(1);
        assertEquals("DejaVu Serif", settings().getFont());
        // Position 0 of the font list is DejaVu Sans.
        assertChanges(() -> fonts.findViewHolderForAdapterPosition(0).itemView.performClick());
        assertEquals("DejaVu Sans", settings().getFont());
    }

    @Test
    public void stylesText() {
        assertChanges(() -> click("boldButton"));
        assertChanges(() -> click("italicButton"));
        assertChanges(() -> slide("sizeSlider", 10));
        assertChanges(() -> slide("opacitySlider", 100));
    }

    @Test
    public void alignsText() {
        assertChanges(() -> click("alignLeftButton"));
        assertEquals(TextAlign.LEFT, settings().getTextAlign());
        assertChanges(() -> slide("spacingSlider", 60));
        assertChanges(() -> slide("widthSlider", 30));
    }

    @Test
    public void colorsText() throws Exception {
        ImageView square = field("saturationView");
        ImageView strip = field("hueView");
        // Touches near the top right corner of the saturation square, then near the top middle of
        // the hue strip.
        assertChanges(() -> touch(square, MotionEvent.ACTION_DOWN, square.getWidth() - 5, 5));
        assertChanges(() -> touch(strip, MotionEvent.ACTION_DOWN, strip.getWidth() / 2f, 5));
        assertChanges(() -> slide("lightnessSlider", 50));

        // a configured blue keeps its hue when the square is touched
        Field styles = Styles.class.getDeclaredField("styles");
        styles.setAccessible(true);
        JSONObject style = ((JSONObject) styles.get(Library.getInstance(activity).getStyles()))
                .getJSONObject("ui.text-on-image");
        style.put("color", "#2060C0");
        try {
            open();
        } finally {
            // Restoring afterwards keeps the edited style from leaking into later opens.
            style.put("color", "TextOnImageColor");
        }
        ImageView blueSquare = field("saturationView");
        touch(blueSquare, MotionEvent.ACTION_DOWN, blueSquare.getWidth() - 5, 5);
        float[] hsv = new float[3];
        Color.colorToHSV(Util.parseColor(settings().getColor(), Color.WHITE), hsv);
        // #2060C0 has hue 216: blue 192 is largest, red 32 smallest, so 240 + 60 x (32 - 96) / 160
        // = 216; touching the square must keep it within 1 degree.
        assertEquals(216, hsv[0], 1);
    }

    @Test
    public void shadowsText() {
        assertChanges(() -> click("shadowButton"));
        assertChanges(() -> slide("shadowStrengthSlider", 100));
        assertChanges(() -> click("glowButton"));
        assertChanges(() -> click("noShadowButton"));
    }

    @Test
    public void adjustsImage() {
        assertChanges(() -> slide("hueSlider", 20));
        assertChanges(() -> slide("saturationSlider", 10));
        assertChanges(() -> slide("contrastSlider", 90));
    }

    @Test
    public void roundsCorners() throws Exception {
        int corner = picture().getPixel(0, 0);
        slide("cornerRadiusSlider", 100);
        // Polls up to 100 times at 50 ms, about 5 s, idling the looper each round, for a corner
        // change that may need more than one idle.
        for (int wait = 0; wait < 100 && picture().getPixel(0, 0) == corner; wait++) {
            TimeUnit.MILLISECONDS.sleep(50);
            idle();
        }
        assertNotEquals(corner, picture().getPixel(0, 0));
        // The top middle stays background, so only the corners changed.
        assertTrue(isBackground(picture().getPixel(360, 5)));
    }

    @Test
    public void stylesReference() {
        assertChanges(() -> click("refBoldButton"));
        assertChanges(() -> click("refItalicButton"));
        assertChanges(() -> slide("refTextScaleSlider", 0));
    }

    @Test
    public void dragsAndPinchesText() {
        View preview = field("previewImage");
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        // A single finger dragged 120 px down must move the text.
        assertChanges(() -> {
            touch(preview, MotionEvent.ACTION_DOWN, x, y);
            touch(preview, MotionEvent.ACTION_MOVE, x, y + 60);
            touch(preview, MotionEvent.ACTION_MOVE, x, y + 120);
            touch(preview, MotionEvent.ACTION_UP, x, y + 120);
        });
        float width = settings().getTextWidth();
        touch(preview, MotionEvent.ACTION_DOWN, x - 50, y);
        // Pointer index 1 shifted into the action adds the second finger; the two then spread from
        // 100 px apart to 400 and 600.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
        touch(preview, MotionEvent.ACTION_MOVE, x - 200, y, x + 200, y);
        touch(preview, MotionEvent.ACTION_MOVE, x - 300, y, x + 300, y);
        idle();
        assertTrue(settings().getTextWidth() > width);
    }

    @Test
    public void editsTextOnDoubleTap() {
        View preview = field("previewImage");
        assertChanges(() -> {
            // Two down-up taps at one point, 50 ms apart on the robot's clock, open the edit
            // dialog holding the current text.
            for (int tap = 0; tap < 2; tap++) {
                touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
                touch(preview, MotionEvent.ACTION_UP, 100, 100);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText editor = (EditText) shadowOf(dialog).getView();
            assertEquals(TEXT, editor.getText().toString());
            editor.setText("In the beginning");
            // The positive button applies the new text, which must redraw the picture.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
    }
}
