/*
 * Turns the single-choice list into a multi-choice one. When the dialog is prepared, the stored
 * value is split on the separator, and each entry value found in it is checked. Clicks update a
 * boolean array that runs parallel to the entry values. On OK the checked values are joined back
 * in entry order and stored through setValue. The array is created in onPrepareDialogBuilder, so
 * onDialogClosed relies on that having run first.
 */
package chris.cooper.androids.full;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * List preference whose dialog lets several entries be checked. The checked values are stored
 * joined with "<S>", the form that the presets and randomize write.
 */
public class ListPreferenceMultiSelect extends ListPreference {

    private static final String SEPARATOR = "<S>";
    /**
     * Holds one flag per entry value, at the same index as getEntryValues. A new array is made
     * each time the dialog is prepared.
     */
    private boolean[] mClickedDialogEntryIndices;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entryValues = getEntryValues();
        String[] stored = parseStoredValue(getValue());
        // A missing or empty stored value gives an empty list, so no entries are checked and
        // nothing here is null.
        List<String> checked = stored == null ? Arrays.<String>asList() : Arrays.asList(stored);
        mClickedDialogEntryIndices = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            mClickedDialogEntryIndices[i] = checked.contains(entryValues[i].toString());
        }
        builder.setMultiChoiceItems(getEntries(), mClickedDialogEntryIndices,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mClickedDialogEntryIndices[which] = isChecked;
                    }
                });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        CharSequence[] entryValues = getEntryValues();
        // Values are joined in list order, not click order; checking the values 4, 1 and 3 still
        // gives "1<S>3<S>4". With nothing checked the stored value is the empty string, which
        // parseStoredValue reads back as null.
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < entryValues.length; i++) {
            if (mClickedDialogEntryIndices[i]) {
                if (value.length() > 0) {
                    value.append(SEPARATOR);
                }
                value.append(entryValues[i]);
            }
        }
        String joined = value.toString();
        if (callChangeListener(joined)) {
            setValue(joined);
        }
    }

    /**
     * Splits a stored value into its checked values; null for a missing or empty value.
     */
    public static String[] parseStoredValue(CharSequence val) {
        if (val == null || val.length() == 0) {
            return null;
        }
        // split takes a regular expression, and "<S>" contains no special characters, so it
        // matches literally. Trailing empty pieces are dropped by split.
        return val.toString().split(SEPARATOR);
    }
}
