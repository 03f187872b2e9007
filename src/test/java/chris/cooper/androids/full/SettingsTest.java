/*
 * Checks how Settings.init turns stored preference values into wallpaper settings. It first runs
 * on an empty store, then on one holding edge values. Each getter is checked against the value it
 * is expected to produce from those entries.
 */
package chris.cooper.androids.full;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    private final Settings settings = new Settings();

    @Test
    public void initScalesEachSliderValueAndAppliesItsFallbacks() {
        // Nothing has been written to the store yet, so these are the values init produces when
        // every key is absent.
        settings.init(prefs);
        assertEquals("4", settings.getBackgroundPattern());
        assertEquals(206, settings.getOpacity());
        assertEquals(89, settings.getAmountOfFlakes());
        assertEquals(16, settings.getUpdateSpeed());

        // Edge inputs and the values the assertions below expect: 99 gives opacity 255, 0 flakes
        // gives 1, 150 gives speed 1.5, 50 and 40 give 0.25 and 0.4, 100 gives scroll speed 48,
        // refresh rate 0 gives the fallback 16, and pattern "0" gives "12".
        prefs.edit().putInt("flakesAlphaPref", 99).putInt("amountOfFlakesPref", 0).putInt("sizeOfFlakesPref", 0)
                .putInt("speedOfFlakesPref", 150).putInt("sparkleSpeedPref", 50).putInt("sparkleIntensityPref", 40)
                .putInt("scrollSpeedPref", 100).putInt("otherRefreshRatePref", 0)
                .putString("backgroundPatternTypePref", "0").commit();
        settings.init(prefs);
        assertEquals(255, settings.getOpacity());
        assertEquals(1, settings.getAmountOfFlakes());
        assertEquals(0.2f, settings.getMaxSize(), 1e-6f);
        assertEquals(0.25f, settings.getMinSize(), 1e-6f);
        assertEquals(1.5f, settings.getFlakeSpeed(), 1e-6f);
        assertEquals(0.25f, settings.getEffectSpeed(), 1e-6f);
        assertEquals(0.4f, settings.getEffectIntensity(), 1e-6f);
        assertEquals(48f, settings.getScrollSpeed(), 1e-5f);
        assertEquals(16, settings.getUpdateSpeed());
        assertEquals("12", settings.getBackgroundPattern());
    }
}
