/*
 * The constructor fixes the range at 100, the colour setters tint track, progress and thumb, and
 * the Listener overload wraps a Listener in a SeekBar listener that forwards progress only when
 * fromUser is true.
 */
package widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

/**
 * A 0..100 seek bar that reports only the user's changes.
 */
public class Slider extends SeekBar {

    public interface Listener {
        void onProgressChanged(Slider slider, int progress);
    }

    public Slider(Context context) {
        super(context);
        setMax(100);
    }

    public void setBarColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setProgressColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
        setThumbTintList(ColorStateList.valueOf(color));
    }

    /**
     * The SeekBar keeps one change listener, so this replaces any set before.
     */
    public void setOnSeekBarChangeListener(Listener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calls to setProgress from code arrive with fromUser false and are dropped here.
                if (fromUser) {
                    listener.onProgressChanged(Slider.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
