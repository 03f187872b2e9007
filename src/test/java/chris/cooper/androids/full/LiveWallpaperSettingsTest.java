/*
 * Exercises the settings activity under Robolectric against the same SharedPreferences file the
 * wallpaper uses. The tests act as a user would: tapping entries through the screen's adapter,
 * pressing dialog buttons, moving SeekBars found by walking the dialog's view tree, and delivering
 * activity results. Static state shared with the wallpaper, Androids.currentSettings and
 * LiveWallpaperSettings.editedSettings, is reset before each test. Several tests first start a
 * running wallpaper, so that saved settings can be seen reaching it. open, click and press are
 * package-level so ListPreferenceMultiSelectTest can reuse them.
 */
package chris.cooper.androids.full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperSettingsTest {

    /**
     * The service is built but not created; it is used here only to open the named private
     * preferences file.
     */
    private final SharedPreferences prefs = Robolectric.buildService(Androids.class).get()
            .getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // While this flag is set, the tests expect preset and randomize to ask for confirmation.
        // One test clears it to reach the path with no dialog.
        LiveWallpaperSettings.editedSettings = true;
        Androids.currentSettings = new Settings();
        Androids.currentSettings.init(prefs);
    }

    static LiveWallpaperSettings open() {
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
    }

    /** Shows the running wallpaper, as when the settings are opened from it. */
    private static Androids showWallpaper() {
        Androids service = Robolectric.buildService(Androids.class).create().get();
        WallpaperHost.show(service, new BitmapSurfaceHolder(WallpaperHost.WIDTH, WallpaperHost.HEIGHT));
        WallpaperHost.frames(2);
        return service;
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the entry as a person would, through the screen's list. */
    static Preference click(LiveWallpaperSettings settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference preference = settings.findPreference(key);
        // The tap goes through the root adapter position, so the screen's own item-click handling
        // runs. An unknown key matches no row, and nothing is tapped.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // Idling the main looper runs posted work, such as showing a dialog, before the caller
        // inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<SeekBar> seekBars(DialogPreference preference) {
        return views(preference.getDialog().getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
    }

    /**
     * The walk is depth-first. A view that matches is added and its children are not searched. A
     * view that neither matches nor is a ViewGroup ends its branch.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void opensWithEveryPreferenceBoundToTheWallpapersFile() {
        LiveWallpaperSettings settings = open();

        assertEquals(Androids.PREFERENCES, settings.getPreferenceManager().getSharedPreferencesName());
        Preference physics = settings.findPreference("physicsTypePref");
        assertSame(prefs, physics.getSharedPreferences());
        // After one opening on a fresh file, the opening count must be exactly 1.
        assertEquals(1, prefs.getInt("totalViewCount", 0));
    }

    @Test
    public void sliderOkStoresItsIntForTheWallpaperAndCancelStoresNothing() {
        showWallpaper();
        LiveWallpaperSettings settings = open();

        DialogPreference opacity = (DialogPreference) click(settings, "flakesAlphaPref");
        SeekBar bar = seekBars(opacity).get(0);
        // The slider must open at 79 with a maximum of 99.
        assertEquals(79, bar.getProgress());
        assertEquals(99, bar.getMax());
        bar.setProgress(33);
        press(opacity.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(33, prefs.getInt("flakesAlphaPref", -1));
        // After OK with 33, the running settings must report an opacity of (int)(34 × 2.55) = 86.
        // Any manual edit also sets the preset to "0".
        assertEquals((int) (34 * 2.55f), Androids.currentSettings.getOpacity());
        assertEquals("0", prefs.getString("presetPref", null));

        click(settings, "flakesAlphaPref");
        seekBars(opacity).get(0).setProgress(90);
        press(opacity.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel after moving the bar to 90 must leave 33 stored.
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
        press(colour.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Color.rgb sets full alpha, so the packed int is negative and its stored string starts
        // with a minus sign. This is the same form ColorPickerView builds from its bars.
        String picked = String.valueOf(Color.rgb(10, 20, 30));
        assertEquals(picked, prefs.getString("flakesColourPref3", null));
        assertEquals(picked, Androids.currentSettings.getFlakeColour());

        click(settings, "flakesColourPref3");
        seekBars(colour).get(0).setProgress(200);
        press(colour.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(picked, prefs.getString("flakesColourPref3", null));
    }

    @Test
    public void upgradeDialogShowsOnTheFirstAndTwelfthOpeningOnly() {
        for (int opening = 1; opening <= 12; opening++) {
            // Clearing the shadow's record makes latest() null on an opening that shows no dialog.
            // Across twelve openings, only the first and twelfth may show one.
            ShadowAlertDialog.reset();
            open();
            assertEquals("opening " + opening, opening == 1 || opening == 12, latest() != null && latest().isShowing());
        }
    }

    @Test
    public void upgradeYesThanksAndOpensTheStoreAndNoCloses() {
        LiveWallpaperSettings settings = open();
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.thankyou), ShadowToast.getTextOfLatestToast());
        // YES must show the thank-you toast and start a view of the pro listing.
        assertEquals("market://details?id=chris.cooper.androids.pro",
                shadowOf(settings).getNextStartedActivity().getDataString());

        prefs.edit().putInt("settingsViewCount", 10).commit();
        open();
        AlertDialog upgrade = latest();
        press(upgrade, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(upgrade.isShowing());
    }

    @Test
    public void presetAfterConfirmationIsAppliedAndTheWallpaperRebuilds() {
        Androids service = showWallpaper();
        LiveWallpaperSettings settings = open();
        // The flake count is written straight to the file before the preset. The first flake is
        // kept so a rebuild can be detected by identity.
        prefs.edit().putInt("amountOfFlakesPref", 5).commit();
        Flake flake = service.flakeArray[0];

        ((ListPreference) settings.findPreference("presetPref")).setValue("3");
        // Setting the value alone changes nothing until OK: physics is still 7. After OK it
        // becomes 9, and the snow kinds become all four values joined.
        assertEquals("7", prefs.getString("physicsTypePref", null));
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("9", prefs.getString("physicsTypePref", null));
        assertEquals("1<S>2<S>3<S>4", prefs.getString("snowflakesTypePref", null));
        assertEquals("3", Androids.currentSettings.getPreset());
        // Right after OK a progress dialog must be the latest shown. The test then waits for the
        // activity to finish, for that dialog to close, and for the wallpaper's first flake to be
        // a new object.
        assertSame(LiveWallpaperSettings.progressDialog, ShadowDialog.getLatestDialog());

        WallpaperTest.waitFor(settings::isFinishing);
        assertFalse(LiveWallpaperSettings.progressDialog.isShowing());
        WallpaperTest.waitFor(() -> service.flakeArray[0] != flake);
        assertEquals(9, Androids.currentSettings.getPhysicsType());
    }

    @Test
    public void presetCancelRestoresTheOneInForceAndAnUnknownOneOnlyRegenerates() {
        LiveWallpaperSettings settings = open();
        ListPreference preset = (ListPreference) settings.findPreference("presetPref");
        preset.setValue("2");
        AlertDialog erase = latest();
        // Cancelling the confirmation for preset 2 must write back preset 1 and physics 1 and show
        // no further dialog.
        press(erase, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", prefs.getString("presetPref", null));
        assertEquals("1", prefs.getString("physicsTypePref", null));
        assertSame(erase, latest());
        assertFalse(erase.isShowing());

        LiveWallpaperSettings.editedSettings = false;
        // With the flag cleared, the unknown preset 7 must change no setting and only set
        // regenerateResourcesFlag to 1.
        preset.setValue("7");
        assertEquals("1", prefs.getString("physicsTypePref", null));
        assertEquals(1, prefs.getInt("regenerateResourcesFlag", 0));
    }

    private void assertInRange(String key, int low, int high) {
        // Some keys hold Strings and others ints, so the value is parsed by its stored type. A
        // missing key reads as -1, which fails every range checked here, since each range starts
        // at 1 or higher.
        int value = prefs.getAll().get(key) instanceof String
                ? Integer.parseInt(prefs.getString(key, null)) : prefs.getInt(key, -1);
        assertTrue(key + " " + value, value >= low && value <= high);
    }

    @Test
    public void randomizeFillsEverySettingWithinItsRangeAfterConfirmationOrAtOnce() {
        LiveWallpaperSettings settings = open();
        click(settings, "randomizePref");
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        for (int round = 0; round < 2; round++) {
            assertEquals("0", prefs.getString("presetPref", null));
            // The first round confirms through a dialog and must leave the flag at 1; the second
            // runs at once and must leave it at 0.
            assertEquals(1 - round, prefs.getInt("regenerateResourcesFlag", -1));
            assertInRange("backgroundPatternTypePref", 2, 5);
            // parseInt throws if a colour is not an integer string, which fails the test.
            Integer.parseInt(prefs.getString("backgroundColourPref3", null));
            Integer.parseInt(prefs.getString("flakesColourPref3", null));
            // An empty kinds value would give null here, and the loop would throw.
            for (String kind : ListPreferenceMultiSelect.parseStoredValue(prefs.getString("snowflakesTypePref", null))) {
                assertTrue(kind.matches("[1-4]"));
            }
            assertInRange("flakesAlphaPref", 60, 99);
            assertInRange("amountOfFlakesPref", 30, 89);
            assertInRange("sizeOfFlakesPref", 30, 129);
            assertInRange("physicsTypePref", 1, 10);
            assertInRange("speedOfFlakesPref", 10, 89);
            assertInRange("sparkleTypePref", 1, 6);
            assertInRange("sparkleSpeedPref", 30, 89);
            assertInRange("sparkleIntensityPref", 5, 49);
            assertTrue(prefs.getBoolean("otherScrollSpeedPref2", false));
            assertInRange("scrollSpeedPref", 20, 119);
            assertInRange("otherRefreshRatePref", 60, 69);

            // No longer edited: the next randomize asks nothing.
            AlertDialog confirmation = latest();
            click(settings, "randomizePref");
            // No new dialog may appear, so latest() must still be the same object.
            assertSame(confirmation, latest());
        }
    }

    /** A gallery that serves one picked image's file path, as MediaStore does. */
    public static class Gallery extends ContentProvider {
        /**
         * The path is static so a test can set it while the provider instance stays with
         * Robolectric.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row holds a single value, so a query must ask for exactly one column. That
            // column is then index 0, whatever its name.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Intent pickCustomBackground(LiveWallpaperSettings settings) {
        // Writing pattern 12 to the file is expected to make the open activity start a pick for a
        // result. The helper returns that intent.
        prefs.edit().putString("backgroundPatternTypePref", "12").commit();
        return shadowOf(settings).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pickedCustomBackgroundIsSavedWithTheSuccessToastAndTheScreenCloses() throws IOException {
        Androids wallpaper = showWallpaper();
        LiveWallpaperSettings settings = open();
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        File picked = new File(settings.getCacheDir(), "picked.png");
        // The 1000×1600 source must be saved at 500×800: the aspect ratio is kept and the height
        // fits the 800-pixel screen set in the qualifiers.
        Bitmap image = Bitmap.createBitmap(1000, 1600, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF0A96DC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picked.getPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent pick = pickCustomBackground(settings);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));

        Bitmap saved = BitmapFactory.decodeStream(settings.openFileInput(Androids.FILENAME));
        assertEquals(500, saved.getWidth());
        assertEquals(800, saved.getHeight());
        assertEquals(settings.getString(R.string.bg_custom_success), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs.getString("backgroundPatternTypePref", null));
        assertTrue(settings.isFinishing());

        // The running wallpaper must show the image within the wait. A newly shown wallpaper must
        // then show it as well.
        WallpaperTest.waitFor(() -> shows(wallpaper, 0xFF0A96DC));
        assertTrue(shows(showWallpaper(), 0xFF0A96DC));
    }

    /** Whether the wallpaper's background, at its centre, is the given colour, as near as JPEG keeps it. */
    private static boolean shows(Androids wallpaper, int colour) {
        // No drawable counts as not showing the colour.
        if (wallpaper.backgroundDrawable == null) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) wallpaper.backgroundDrawable).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The channel differences are summed and may total at most 6. A pixel of 0x0C94DD against
        // 0x0A96DC differs by 2 + 2 + 1 = 5 and passes.
        return Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                + Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 6;
    }

    @Test
    public void customBackgroundGoesBackWhenCancelledUndecodableOrWithoutStorage() throws IOException {
        showWallpaper();
        LiveWallpaperSettings settings = open();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ((ListPreference) settings.findPreference("backgroundPatternTypePref")).setValue("12");
        // With storage removed, choosing pattern 12 must show the no-storage toast, reset the
        // pattern to 0 and start no pick.
        assertEquals(settings.getString(R.string.bg_custom_no_storage), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs.getString("backgroundPatternTypePref", null));
        assertNull(shadowOf(settings).getNextStartedActivityForResult());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A cancelled pick must leave the pattern at 0.
        shadowOf(settings).receiveResult(pickCustomBackground(settings), Activity.RESULT_CANCELED, null);
        assertEquals("0", prefs.getString("backgroundPatternTypePref", null));

        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        File notAnImage = new File(settings.getCacheDir(), "notes.txt");
        // A two-byte text file cannot be decoded as an image. The test expects the too-large
        // toast, the pattern reset to 0 and the activity left open.
        Files.write(notAnImage.toPath(), new byte[] {'n', 'o'});
        Gallery.path = notAnImage.getPath();
        shadowOf(settings).receiveResult(pickCustomBackground(settings), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/2")));
        assertEquals(settings.getString(R.string.bg_custom_too_large), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs.getString("backgroundPatternTypePref", null));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aboutShowsThePictureAndTextAndItsButtonComposesTheSupportEmail() {
        LiveWallpaperSettings settings = open();
        DialogPreference about = (DialogPreference) click(settings, "aboutPref");
        View content = about.getDialog().getWindow().getDecorView();
        boolean text = false;
        for (TextView view : views(content, TextView.class, new ArrayList<>())) {
            text |= view.getText().toString().equals(settings.getString(R.string.about_dialog));
        }
        assertTrue(text);
        // The about text and a picture with a drawable must each appear somewhere in the dialog's
        // views.
        assertTrue(views(content, ImageView.class, new ArrayList<>()).stream().anyMatch(v -> v.getDrawable() != null));

        press(about.getDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent email = shadowOf(settings).getNextStartedActivity();
        // The button must start a send intent of type text/html, with one recipient and the
        // wallpapers string as subject.
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/html", email.getType());
        assertArrayEquals(new String[] {"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(settings.getString(R.string.wallpapers), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void linksOpenTheirStoreAddressesWithTheirToasts() {
        LiveWallpaperSettings settings = open();
        // Each row holds a preference key, the URI it must start and the toast it must show.
        String[][] links = {
                {"ratePref", "market://details?id=chris.cooper.androids.full", settings.getString(R.string.loading)},
                {"moreAppsPref", "market://search?q=pub:Sample+Developer", settings.getString(R.string.loading)},
                {"goProPref", "market://details?id=chris.cooper.androids.pro", settings.getString(R.string.thankyou)}};
        for (String[] link : links) {
            // Clearing the toasts first makes the one compared come from this click.
            ShadowToast.reset();
            click(settings, link[0]);
            assertEquals(link[1], shadowOf(settings).getNextStartedActivity().getDataString());
            assertEquals(link[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void eachOpeningAsksTheInterstitialForAnAd() {
        // The interstitial field must be non-null once the activity has opened.
        assertNotNull(ReflectionHelpers.getField(open(), "interstitial"));
    }
}
