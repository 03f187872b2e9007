package chris.cooper.androids.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperSettingsTest {

    @Test
    public void opensWithEveryPreferenceBoundToTheWallpapersFile() {
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();

        assertEquals(Androids.PREFERENCES, settings.getPreferenceManager().getSharedPreferencesName());
        Preference physics = settings.findPreference("physicsTypePref");
        assertSame(settings.getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE),
                physics.getSharedPreferences());
        assertEquals(1, physics.getSharedPreferences().getInt("totalViewCount", 0));
    }
}
