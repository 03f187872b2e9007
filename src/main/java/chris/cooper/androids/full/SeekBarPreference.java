/*
 * Builds the dialog view in code: a large centred number above a SeekBar. Each bind sets the bar's
 * maximum from android:max (100 if absent) and its position from the persisted int, or from
 * android:defaultValue (0 if absent). The bar's change callback keeps the number in step with the
 * bar. OK persists the bar's final progress once the change listener accepts it.
 */
package chris.cooper.androids.full;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings entry whose dialog holds a slider for an int setting, with its value shown above it.
 * The maximum and the default come from the XML (android:max, android:defaultValue). OK stores the
 * value; Cancel stores nothing.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Context mContext;
    private int mMax;
    private int mDefault;
    private SeekBar mSeekBar;
    private TextView mValueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        mDefault = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", 0);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(18, 18, 18, 18);

        mValueText = new TextView(mContext);
        mValueText.setGravity(Gravity.CENTER);
        mValueText.setTextSize(24.0f);
        layout.addView(mValueText);

        mSeekBar = new SeekBar(mContext);
        mSeekBar.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBar);

        return layout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // The maximum is set before the progress because SeekBar clamps progress to its current
        // maximum. With android:max 200 and a stored 150, setting the progress first would clip it
        // to the default 100.
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(getPersistedInt(mDefault));
        // The text is set here from the bar because setProgress calls no listener when the value
        // is unchanged. A stored 0 on a fresh bar would otherwise leave the number empty.
        mValueText.setText(String.valueOf(mSeekBar.getProgress()));
    }

    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        mValueText.setText(String.valueOf(value));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Progress is read when the dialog closes, so it covers moves made by touch and by code
        // alike.
        if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
            persistInt(mSeekBar.getProgress());
        }
    }
}
