package chris.cooper.androids.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /**
     * Each frame the engine draws locks this surface once, so its locks counter shows whether
     * frames are still running.
     */
    private final BitmapSurfaceHolder surface = new BitmapSurfaceHolder(WallpaperHost.WIDTH, WallpaperHost.HEIGHT);
    /**
     * JUnit makes a new instance for each test, so each test gets its own created service.
     */
    private final Androids service = Robolectric.buildService(Androids.class).create().get();
    /**
     * This is the store the service reads, so a commit here reaches its change listener.
     */
    private final SharedPreferences prefs = service.getSharedPreferences(Androids.PREFERENCES, Context.MODE_PRIVATE);

    /** Lets frames run until the condition holds: the listener rebuilds on worker threads. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each frame. That allows at most 500 rounds of one 16 ms
        // frame plus a 5 ms sleep, about 2.5 s of real sleeping, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            WallpaperHost.frames(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private Androids.AndroidsEngine show() {
        WallpaperHost.show(service, surface);
        WallpaperHost.frames(2);
        return service.eng;
    }

    /**
     * Reads a private float field of the given object by name, unboxing the stored Float.
     */
    private static float field(Object owner, String name) {
        return ReflectionHelpers.<Float>getField(owner, name);
    }

    /**
     * Only ACTION_MOVE events are sent, 10 ms apart, at y 400. For example, 400, 300, 200 is a
     * leftward drag of 200 px.
     */
    private static void drag(WallpaperService.Engine engine, float... xs) {
        for (int i = 0; i < xs.length; i++) {
            engine.onTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, xs[i], 400, 0));
        }
    }

    @Test
    public void startWritesPresetOneOnTheFirstRunOnlyAndLoadsTheStoredValues() {
        // The service has already set wallpaperSize during create, before any engine exists.
        assertNotNull(service.wallpaperSize);
        // On an empty store, creating the engine writes the preset-1 values and loads them into
        // currentSettings.
        service.onCreateEngine();
        assertEquals("1", prefs.getString("presetPref", null));
        assertEquals("7", prefs.getString("physicsTypePref", null));
        assertEquals("-13740032", prefs.getString("backgroundColourPref3", null));
        assertEquals(7, Androids.currentSettings.getPhysicsType());
        assertEquals(65, Androids.currentSettings.getAmountOfFlakes());

        prefs.edit().putString("physicsTypePref", "3").commit();
        // A second engine keeps the stored physics type instead of writing preset 1 again.
        service.onCreateEngine();
        assertEquals("3", prefs.getString("physicsTypePref", null));
        assertEquals(3, Androids.currentSettings.getPhysicsType());
    }

    @Test
    public void drawsTintedPatternAndFlakesWithFirstRunValues() {
        show();

        Bitmap pattern = ((BitmapDrawable) service.backgroundDrawable).getBitmap();
        // On the 480 px surface the pattern bitmap is 960 px wide.
        assertEquals(2 * WallpaperHost.WIDTH, pattern.getWidth());
        // The corner pixel is taken as the background colour and the centre pixel as a pattern
        // shape.
        int ground = pattern.getPixel(0, 0);
        int shape = pattern.getPixel(pattern.getWidth() / 2, pattern.getHeight() / 2);
        // Preset 1's background colour is dark green with no blue: the tint keeps that balance.
        assertEquals(0, Color.blue(shape));
        assertTrue(Color.green(shape) > Color.red(shape) && Color.red(shape) > Color.red(ground));
        // More than 1000 of the 384,000 frame pixels match neither colour, so flakes or other
        // shapes are drawn on top.
        assertTrue(countPixelsOtherThan(ground, shape) > 1000);

        // Pattern 1 is the plain background colour.
        prefs.edit().putString("backgroundPatternTypePref", "1").commit();
        // The pattern switch is rebuilt off the main thread, so the test waits. It waits until
        // fewer than 100,000 pixels differ from the plain colour, leaving room for the flakes.
        waitFor(() -> countPixelsOtherThan(-13740032, -13740032) < 100000);
    }

    /**
     * Scans the whole surface bitmap. Passing the same colour twice counts every pixel other than
     * that one colour.
     */
    private int countPixelsOtherThan(int first, int second) {
        int count = 0;
        for (int y = 0; y < WallpaperHost.HEIGHT; y++) {
            for (int x = 0; x < WallpaperHost.WIDTH; x++) {
                int pixel = surface.bitmap.getPixel(x, y);
                if (pixel != first && pixel != second) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void flakesOfSeveralKindsMoveAndChangeColourEachFrame() {
        // The snowflake type is a multi-choice value, so two kinds are joined with the "<S>"
        // separator.
        prefs.edit().putString("physicsTypePref", "6").putString("snowflakesTypePref", "2<S>4")
                .putString("sparkleTypePref", "3").commit();
        show();

        Flake flake = service.flakeArray[0];
        // The paint object itself is kept, so its colour can be read again after the frames.
        Paint paint = ReflectionHelpers.getField(flake, "basePaint");
        float x = field(flake, "flakeX");
        int colour = paint.getColor();
        WallpaperHost.frames(3);
        // A delta of 0 means any change in position passes.
        assertNotEquals(x, field(flake, "flakeX"), 0.0f);
        assertNotEquals(colour, paint.getColor());
    }

    @Test
    public void dragMovesTheBackgroundWithInertiaAndPushesTheFlakes() {
        Androids.AndroidsEngine engine = show();
        drag(engine, 400, 300, 200);
        // The leftward drag gives a positive engine offset.
        assertTrue(engine.mXOffset > 0);

        WallpaperHost.frames(1);
        double first = ReflectionHelpers.<Double>getField(engine, "bgXOffset");
        // The background starts centred at 0.5, as the recentring check in the last test shows.
        // One frame after the drag it has moved past 0.5, and the flakes get a negative scroll
        // speed.
        assertTrue(first > 0.5);
        assertTrue(Flake.scrollSpeed < 0);
        WallpaperHost.frames(1);
        double second = ReflectionHelpers.<Double>getField(engine, "bgXOffset");
        // Inertia makes the second step smaller than the first. For example, if first is 0.6,
        // second must lie between 0.6 and 0.7.
        assertTrue(second > first && second - first < first - 0.5);

        // With scrolling off the background stays where it is.
        prefs.edit().putBoolean("otherScrollSpeedPref2", false).commit();
        drag(engine, 200, 100, 0);
        WallpaperHost.frames(2);
        assertEquals(second, ReflectionHelpers.<Double>getField(engine, "bgXOffset"), 0.0);
    }

    @Test
    public void liveChangesReachTheWallpaperRebuildOnlyWhatTheyNeedAndTurnThePresetCustom() {
        show();
        Flake flake = service.flakeArray[0];
        Drawable background = service.backgroundDrawable;

        prefs.edit().putString("sparkleTypePref", "4").commit();
        // A live change turns the preset to "0" at once, both in the store and in currentSettings.
        assertEquals("0", prefs.getString("presetPref", null));
        assertEquals("0", Androids.currentSettings.getPreset());
        // The new sparkle type is applied by a rebuild, so the test polls the static effectMode.
        waitFor(() -> ReflectionHelpers.<Integer>getStaticField(Flake.class, "effectMode") == 4);

        prefs.edit().putString("physicsTypePref", "10").commit();
        // Physics type 10 gives the existing flake a nonzero radiusX, without replacing it.
        waitFor(() -> flake.radiusX != 0);

        prefs.edit().putInt("amountOfFlakesPref", 9).commit();
        prefs.edit().putInt("scrollSpeedPref", 50).commit();
        prefs.edit().putInt("otherRefreshRatePref", 19).commit();
        // The slider changes are applied at once: 9 gives 10 flakes, 50 gives scroll speed 24, and
        // 19 gives update speed 50. The same flake and background objects stay in use.
        assertEquals(10, Androids.currentSettings.getAmountOfFlakes());
        assertEquals(24.0f, Flake.scrollSpeed, 0.001f);
        assertEquals(50, Androids.currentSettings.getUpdateSpeed());
        assertSame(flake, service.flakeArray[0]);
        assertSame(background, service.backgroundDrawable);

        prefs.edit().putString("snowflakesTypePref", "3").commit();
        // A new snowflake type replaces the flake array rather than updating it.
        waitFor(() -> service.flakeArray[0] != flake);

        prefs.edit().putString("backgroundColourPref3", String.valueOf(Color.RED)).commit();
        // A new background colour builds a new background drawable.
        waitFor(() -> service.backgroundDrawable != background);
    }

    @Test
    public void presetKeysCustomPatternsBulkWritesAndAHiddenWallpaperChangeNothingLive() {
        show();
        Drawable background = service.backgroundDrawable;

        prefs.edit().putString("presetPref", "3").putString("randomizePref", "x").commit();
        // Writing the preset or randomize keys does not apply them live, so the preset stays "1".
        assertEquals("1", Androids.currentSettings.getPreset());

        // While applyingAllSettings is set, a write changes neither the live settings nor the
        // preset.
        LiveWallpaperSettings.applyingAllSettings = true;
        prefs.edit().putString("physicsTypePref", "2").commit();
        LiveWallpaperSettings.applyingAllSettings = false;
        assertEquals(7, Androids.currentSettings.getPhysicsType());
        assertEquals("3", prefs.getString("presetPref", null));

        prefs.edit().putString("backgroundPatternTypePref", "12").commit();
        assertEquals("12", Androids.currentSettings.getBackgroundPattern());
        WallpaperHost.frames(5);
        // Pattern "12" is recorded in the settings, but five frames later the background drawable
        // is still the same object.
        assertSame(background, service.backgroundDrawable);
        prefs.edit().putString("backgroundPatternTypePref", "0").commit();
        // "0" shows up in the settings as "1" once the rebuild is done.
        waitFor(() -> "1".equals(Androids.currentSettings.getBackgroundPattern()));
        prefs.edit().putString("backgroundPatternTypePref", "12").commit();
        int locks = surface.locks;
        WallpaperHost.frames(20);
        // After switching back to "12", frames keep being drawn: more than one lock in 20 frames.
        assertTrue(surface.locks > locks + 1);

        service.eng.onVisibilityChanged(false);
        prefs.edit().putString("sparkleTypePref", "6").commit();
        // While the wallpaper is hidden, a sparkle change is not applied and the effect mode stays
        // "1".
        assertEquals("1", Androids.currentSettings.getEffectMode());
    }

    @Test
    public void surfaceChangesRebuildHidingStopsFramesShowingRecentresAndDestroyStopsTheService() {
        Androids.AndroidsEngine engine = show();
        Drawable background = service.backgroundDrawable;
        // Swapped width and height on the same surface cause a new background to be built.
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, WallpaperHost.HEIGHT, WallpaperHost.WIDTH);
        assertNotSame(background, service.backgroundDrawable);

        drag(engine, 400, 300, 200);
        WallpaperHost.frames(2);
        engine.onVisibilityChanged(false);
        int locks = surface.locks;
        WallpaperHost.frames(10);
        // Once hidden, no frame locks the surface.
        assertEquals(locks, surface.locks);

        engine.onVisibilityChanged(true);
        // Showing the wallpaper again recentres the background to 0.5 at once, undoing the earlier
        // drag.
        assertEquals(0.5, ReflectionHelpers.<Double>getField(engine, "bgXOffset"), 0.0);
        WallpaperHost.frames(2);
        assertTrue(surface.locks > locks);

        engine.onSurfaceDestroyed(surface);
        // Destroying the surface makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
