package chris.cooper.androids.full;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Settings entry whose dialog picks a colour, stored as String.valueOf of its int, the form that
 * Settings reads. The dialog opens on the stored colour, a swatch above the picker shows each
 * change, OK stores the picked colour and Cancel stores nothing.
 */
public class ColorPickerPreference extends DialogPreference implements OnColorChangedListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Context mContext;
    private int mDefault;
    private ColorPickerPreferenceView mPicker;
    private View mSwatch;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mDefault = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", Color.WHITE);
    }

    @Override
    protected View onCreateDialogView() {
        int color = Integer.parseInt(getPersistedString(String.valueOf(mDefault)));

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(18, 18, 18, 18);

        mSwatch = new View(mContext);
        layout.addView(mSwatch, LinearLayout.LayoutParams.MATCH_PARENT, 96);
        colorChanged(color);

        ColorPickerView picker = new ColorPickerView(mContext, color, this);
        layout.addView(picker);
        mPicker = picker;

        return layout;
    }

    public void colorChanged(int color) {
        mSwatch.setBackgroundColor(color);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        String value = String.valueOf(mPicker.getColor());
        if (positiveResult && callChangeListener(value)) {
            persistString(value);
        }
    }
}
