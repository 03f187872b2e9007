package chris.cooper.androids.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperSettingsTest {

    private final SharedPreferences prefs = Robolectric.buildService(Androids.class).get()
            .getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE);

    private static LiveWallpaperSettings open() {
        return Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
    }

    /** Shows the running wallpaper, as when the settings are opened from it. */
    private static void showWallpaper() {
        Androids service = Robolectric.buildService(Androids.class).create().get();
        WallpaperHost.show(service, new BitmapSurfaceHolder(WallpaperHost.WIDTH, WallpaperHost.HEIGHT));
    }

    /** Taps the entry as a person would, through the screen's list. */
    private static Preference click(LiveWallpaperSettings settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private static void press(DialogPreference preference, int button) {
        ((AlertDialog) preference.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<SeekBar> seekBars(DialogPreference preference) {
        List<SeekBar> found = new ArrayList<>();
        collect(preference.getDialog().getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void opensWithEveryPreferenceBoundToTheWallpapersFile() {
        LiveWallpaperSettings settings = open();

        assertEquals(Androids.PREFERENCES, settings.getPreferenceManager().getSharedPreferencesName());
        Preference physics = settings.findPreference("physicsTypePref");
        assertSame(prefs, physics.getSharedPreferences());
        assertEquals(1, prefs.getInt("totalViewCount", 0));
    }

    @Test
    public void sliderOkStoresItsIntForTheWallpaperAndCancelStoresNothing() {
        showWallpaper();
        LiveWallpaperSettings settings = open();

        DialogPreference opacity = (DialogPreference) click(settings, "flakesAlphaPref");
        SeekBar bar = seekBars(opacity).get(0);
        assertEquals(79, bar.getProgress());
        assertEquals(99, bar.getMax());
        bar.setProgress(33);
        press(opacity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(33, prefs.getInt("flakesAlphaPref", -1));
        assertEquals((int) (34 * 2.55f), Androids.currentSettings.getOpacity());
        assertEquals("0", prefs.getString("presetPref", null));

        click(settings, "flakesAlphaPref");
        seekBars(opacity).get(0).setProgress(90);
        press(opacity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(33, prefs.getInt("flakesAlphaPref", -1));
    }

    @Test
    public void colourOkStoresItsStringForTheWallpaperAndCancelStoresNothing() {
        showWallpaper();
        LiveWallpaperSettings settings = open();

        DialogPreference colour = (DialogPreference) click(settings, "flakesColourPref3");
        List<SeekBar> bars = seekBars(colour);
        // Opens on the stored colour, preset 1's 0x469000.
        assertEquals(0x46, bars.get(0).getProgress());
        assertEquals(0x90, bars.get(1).getProgress());
        bars.get(0).setProgress(10);
        bars.get(1).setProgress(20);
        bars.get(2).setProgress(30);
        press(colour, DialogInterface.BUTTON_POSITIVE);
        String picked = String.valueOf(Color.rgb(10, 20, 30));
        assertEquals(picked, prefs.getString("flakesColourPref3", null));
        assertEquals(picked, Androids.currentSettings.getFlakeColour());

        click(settings, "flakesColourPref3");
        seekBars(colour).get(0).setProgress(200);
        press(colour, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(picked, prefs.getString("flakesColourPref3", null));
    }
}
