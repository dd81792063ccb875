/*
 * Base for the Robolectric editor tests: before each test it starts MainActivity with a text, a
 * reference text and a reference id, finds the fragment tagged editor and drains the main looper.
 * Helpers read the fragment's private fields by name, snapshot its output bitmap, move sliders and
 * click buttons through their listeners, and build single or multi-pointer touch events on one
 * clock. activity and fragment are replaced each time open runs.
 */
package app.textimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import model.TextSettings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens MainActivity on John 3:16 and drives the editor's own controls, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class EditorRobot {
    static final String TEXT = "For God so loved the world, that he gave his only Son";
    MainActivity activity;
    TextOnImageFragment fragment;
    /**
     * Starts at the shared down time; each touch adds 50 ms, so a test's events are 50 ms apart,
     * the first at 1050.
     */
    private long time = 1000;

    @Before
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_REFERENCE, "C01.JHN.3.16")
                .putExtra(MainActivity.EXTRA_TEXT, TEXT)
                .putExtra(MainActivity.EXTRA_REF_TEXT, "John 3:16");
        // setup runs the activity lifecycle up to resumed and visible.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        fragment = (TextOnImageFragment) activity.getSupportFragmentManager().findFragmentByTag("editor");
        idle();
    }

    static void idle() {
        // Runs everything queued on the paused main looper, so posted work finishes before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        try {
            Field field = TextOnImageFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    TextSettings settings() {
        return field("textSettings");
    }

    Bitmap picture() {
        Bitmap output = field("outputBitmap");
        // Copying keeps a snapshot taken before an action from changing if the fragment redraws
        // into the same bitmap.
        return output.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Runs the user's action and checks that the rendered picture changed.
     */
    void assertChanges(Runnable action) {
        Bitmap before = picture();
        action.run();
        idle();
        // sameAs compares size, config and every pixel, so any difference in the redraw counts.
        assertTrue("picture unchanged", !before.sameAs(picture()));
    }

    void slide(String slider, int progress) {
        SeekBar seekBar = field(slider);
        seekBar.setProgress(progress);
        // setProgress alone reports fromUser false, which Slider drops, so the listener is called
        // again with true, as a user drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    void click(String button) {
        View view = field(button);
        view.performClick();
    }

    /**
     * The first RecyclerView of tab page index.
     */
    RecyclerView list(int page) {
        ViewPager pager = activity.findViewById(views.R.id.view_pager);
        ViewGroup panel = (ViewGroup) pager.getChildAt(page);
        return (RecyclerView) panel.getChildAt(0);
    }

    /**
     * Sends a touch with one pointer per x, y pair.
     */
    void touch(View view, int action, float... xy) {
        // An odd trailing value is dropped; pointer ids follow pair order from 0.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 50;
        view.dispatchTouchEvent(MotionEvent.obtain(1000, time, action, count, properties, coords, 0, 0,
                1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
