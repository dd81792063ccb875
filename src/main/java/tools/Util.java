package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Util {
    private Util() {
    }

    /**
     * The colour that a "#RRGGBB" or "#AARRGGBB" string (or a colour name that Android knows)
     * gives, else defaultColor.
     */
    public static int parseColor(String color, int defaultColor) {
        try {
            return Color.parseColor(color.trim());
        } catch (RuntimeException e) {
            return defaultColor;
        }
    }

    public static int dpToPixels(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * A tinted copy, so other users of the same drawable keep their colour.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /**
     * Null when the asset is missing or is not an image.
     */
    public static Bitmap loadAssetBitmap(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("Util", "cannot load asset " + path, e);
            return null;
        }
    }

    /**
     * A new bitmap with saturation (-100..100, -100 is grey), hue (-100..100, a rotation of up to
     * 180 degrees either way) and contrast (-100..100) changed.
     */
    public static Bitmap adjustImage(Bitmap bitmap, int saturation, int hue, int contrast) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1 + saturation / 100f);
        matrix.postConcat(createHueMatrix(hue * 1.8f));
        float scale = 1 + contrast / 100f;
        float shift = 127.5f * (1 - scale);
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0}));
        Bitmap adjusted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(adjusted).drawBitmap(bitmap, 0, 0, paint);
        return adjusted;
    }

    /**
     * Rotates colours about the grey axis, keeping their luminance.
     */
    private static ColorMatrix createHueMatrix(float degrees) {
        double angle = Math.toRadians(degrees);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float r = 0.213f;
        float g = 0.715f;
        float b = 0.072f;
        return new ColorMatrix(new float[]{
                r + cos * (1 - r) - sin * r, g - cos * g - sin * g, b - cos * b + sin * (1 - b), 0, 0,
                r - cos * r + sin * 0.143f, g + cos * (1 - g) + sin * 0.140f, b - cos * b - sin * 0.283f, 0, 0,
                r - cos * r - sin * (1 - r), g - cos * g + sin * g, b + cos * (1 - b) + sin * b, 0, 0,
                0, 0, 0, 1, 0});
    }

    /**
     * Writes a JPEG; true on success.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.w("Util", "cannot write " + path, e);
            return false;
        }
    }

    /**
     * Writes a JPEG into shared pictures under folder (for example "Pictures/App"); null when it
     * could not be written.
     */
    public static Uri saveBitmapToMedia(Context context, Bitmap bitmap, String fileName, int quality,
                                        String folder) {
        Uri uri = FileUtil.insertMedia(context, fileName, folder);
        if (uri == null) {
            return null;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? uri : null;
        } catch (IOException e) {
            Log.w("Util", "cannot write " + uri, e);
            return null;
        }
    }
}
