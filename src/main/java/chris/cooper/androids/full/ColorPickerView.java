/*
 * Builds a vertical column of three SeekBars, one each for red, green and blue, each running 0 to
 * 255 and starting at the matching channel of the colour passed in. Each progress change, by touch
 * or by setProgress, rebuilds an opaque colour from all three bars and passes it to the listener.
 * getColor reads the bars directly, so it always matches their current positions.
 */
package chris.cooper.androids.full;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker built in code: a red, a green and a blue slider, 0 to 255 each, so it reaches every
 * opaque colour. Each change is reported through the OnColorChangedListener.
 */
public class ColorPickerView extends LinearLayout implements ColorPickerPreferenceView, SeekBar.OnSeekBarChangeListener {

    private final SeekBar[] mChannels = new SeekBar[3];
    private final OnColorChangedListener mListener;

    public ColorPickerView(Context context, int color, OnColorChangedListener listener) {
        super(context);
        mListener = listener;
        setOrientation(VERTICAL);

        // Index 0 is red, 1 green and 2 blue, the same order as the arguments of Color.rgb in
        // getColor. The alpha of the given colour is dropped.
        int[] values = {Color.red(color), Color.green(color), Color.blue(color)};
        int[] tints = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < mChannels.length; i++) {
            mChannels[i] = new SeekBar(context);
            mChannels[i].setMax(255);
            mChannels[i].setProgress(values[i]);
            mChannels[i].setProgressTintList(ColorStateList.valueOf(tints[i]));
            // The listener is attached only after setProgress, so building the view sends no
            // colorChanged call.
            mChannels[i].setOnSeekBarChangeListener(this);
            addView(mChannels[i]);
        }
    }

    public int getColor() {
        return Color.rgb(mChannels[0].getProgress(), mChannels[1].getProgress(), mChannels[2].getProgress());
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mListener.colorChanged(getColor());
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
