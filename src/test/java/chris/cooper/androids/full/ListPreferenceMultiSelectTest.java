/*
 * Tests the multi-select list in two ways. parseStoredValue is called directly. Then, on the real
 * settings screen, the snow kinds entry is opened, items are checked in its dialog, and OK or
 * Cancel is pressed through the helpers in LiveWallpaperSettingsTest.
 */
package chris.cooper.androids.full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListPreferenceMultiSelectTest {

    @Test
    public void parseStoredValueSplitsJoinedValuesAndGivesNullForNothing() {
        assertArrayEquals(new String[] {"1", "3", "4"}, ListPreferenceMultiSelect.parseStoredValue("1<S>3<S>4"));
        assertArrayEquals(new String[] {"2"}, ListPreferenceMultiSelect.parseStoredValue("2"));
        // Empty and null input both give null, not an empty array.
        assertNull(ListPreferenceMultiSelect.parseStoredValue(""));
        assertNull(ListPreferenceMultiSelect.parseStoredValue(null));
    }

    @Test
    public void dialogStoresTheCheckedKindsJoinedAndCancelStoresNothing() {
        LiveWallpaperSettings settings = LiveWallpaperSettingsTest.open();
        ListPreferenceMultiSelect kinds = (ListPreferenceMultiSelect) LiveWallpaperSettingsTest.click(settings, "snowflakesTypePref");
        ListView list = ((AlertDialog) kinds.getDialog()).getListView();
        // Only the first item is expected checked at the start. Clicking positions 2 and 3 adds
        // two more, and the expected join "1<S>3<S>4" means those items hold the values 3 and 4.
        assertEquals(true, list.isItemChecked(0));
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 3, 3);
        LiveWallpaperSettingsTest.press(kinds.getDialog(), DialogInterface.BUTTON_POSITIVE);
        String stored = settings.getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE)
                .getString("snowflakesTypePref", null);
        assertEquals("1<S>3<S>4", stored);

        // The second opening unchecks item 0 and then cancels. The value must still be the earlier
        // join, because Cancel stores nothing.
        LiveWallpaperSettingsTest.click(settings, "snowflakesTypePref");
        ((AlertDialog) kinds.getDialog()).getListView().performItemClick(null, 0, 0);
        LiveWallpaperSettingsTest.press(kinds.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1<S>3<S>4", kinds.getValue());
    }
}
