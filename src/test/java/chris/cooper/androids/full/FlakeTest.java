/*
 * Drives Flake objects under Robolectric with native graphics, drawing onto an off-screen 480×800
 * bitmap the same size as the global canvas rectangle set in setUp. Each test sets the physics
 * type and effect mode in a shared Settings before building a flake. It then advances frames and
 * reads private fields by reflection to check motion, wrapping, bouncing, the spiral path, sprite
 * sizing and colour effects.
 */
package chris.cooper.androids.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlakeTest {

    /**
     * The fixed seed makes every run produce the same flakes and frames. All flakes in a test draw
     * from this one Random, so an extra flake built early changes every later one.
     */
    private final Random random = new Random(7);
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    private final Settings settings = new Settings();

    @Before
    public void setUp() {
        settings.init(RuntimeEnvironment.getApplication().getSharedPreferences("flakes", 0));
        Androids.currentSettings = settings;
        Androids.globalCanvasSize = new Rect(0, 0, 480, 800);
        // These statics are set before any flake is built. scrollSpeed is static, so it is zeroed
        // here to stop one test's value carrying into the next.
        Flake.scrollSpeed = 0;
    }

    /**
     * Settings are changed before the constructor runs, so the new flake is built with this
     * physics type and effect mode.
     */
    private Flake flake(int physics, String effect) {
        settings.setPhysicsType(String.valueOf(physics));
        settings.setEffectMode(effect);
        return new Flake(random, res);
    }

    private void frames(Flake flake, int count) {
        for (int i = 0; i < count; i++) {
            flake.updateFlake(canvas, random, res, 0);
        }
    }

    private static float get(Flake flake, String name) {
        return ReflectionHelpers.<Float>getField(flake, name);
    }

    private static void set(Flake flake, String name, float value) {
        ReflectionHelpers.setField(flake, name, value);
    }

    private static Point size(Flake flake) {
        return ReflectionHelpers.getField(flake, "actualFlakeSize");
    }

    @Test
    public void everyPhysicsTypeMovesItsFlakes() {
        for (int physics = 1; physics <= 10; physics++) {
            Flake flake = flake(physics, "0");
            float x = get(flake, "flakeX");
            float y = get(flake, "flakeY");
            frames(flake, 5);
            // Each physics type from 1 to 10 passes if either coordinate differs after five
            // frames.
            assertTrue("physics " + physics, x != get(flake, "flakeX") || y != get(flake, "flakeY"));
        }
    }

    @Test
    public void spritesAreScaledBySizeAndOnlyStarsAreRotated() {
        settings.setSnowType("1");
        settings.setMaxSize(180);
        for (int i = 0; i < 10; i++) {
            Flake android = flake(1, "0");
            float scale = get(android, "flakeScale");
            // The scale must lie in 0.25 to 0.75, with a small float allowance. The sprite width
            // must be 48 times the scale within one pixel, so a scale of 0.5 expects 24.
            assertTrue(scale >= 0.25f && scale <= 0.75f + 1e-6f);
            assertEquals(Math.round(48 * scale), size(android).x, 1);
        }
        settings.setMaxSize(0);
        // With maximum size 0 the width may not exceed round(48 × 0.75 × 0.2 × 0.5) + 1 =
        // round(3.6) + 1 = 5.
        assertTrue(size(flake(1, "0")).x <= Math.round(48 * 0.75f * 0.2f * 0.5f) + 1);

        settings.setSnowType("2");
        settings.setMaxSize(180);
        boolean rotated = false;
        for (int i = 0; i < 10; i++) {
            Flake star = flake(1, "0");
            // A star counts as rotated when its bounding width exceeds the unrotated 48 × scale by
            // more than one pixel. One such star among the ten is enough to pass.
            rotated |= size(star).x > Math.round(48 * get(star, "flakeScale")) + 1;
        }
        assertTrue(rotated);
    }

    @Test
    public void flakesLeavingTheScreenComeBackAtTheOppositeEdge() {
        Flake flake = flake(1, "0");
        Point size = size(flake);
        set(flake, "flakeX", 490);
        set(flake, "flakeY", -size.y - 20);
        // The flake starts past the right edge (490 on a 480-wide screen) and wholly above the
        // top. One frame must wrap it to x = -width and y = 800, the opposite edges.
        frames(flake, 1);
        assertEquals(-size.x, get(flake, "flakeX"), 0);
        assertEquals(800, get(flake, "flakeY"), 0);
    }

    @Test
    public void chaosTurboBouncesOffTheSidesLosingSpeedAndOffTheFloorKeepingIt() {
        Flake flake = flake(5, "0");
        Point size = size(flake);
        set(flake, "flakeX", 480);
        set(flake, "flakeSpeedX", 4);
        set(flake, "flakeY", 800);
        set(flake, "flakeSpeedY", 3);
        // For physics 5, a flake at x 480 moving right at 4 must be pinned to 480 - width, with
        // its x speed reversed and cut to between 40% and 90% of 4. At the floor, moving down at
        // 3, it must be pinned to 800 - height, with its y speed flipped to exactly -3.1.
        frames(flake, 1);
        assertEquals(480 - size.x, get(flake, "flakeX"), 0);
        assertTrue(get(flake, "flakeSpeedX") <= -1.6f && get(flake, "flakeSpeedX") >= -3.6f);
        assertEquals(800 - size.y, get(flake, "flakeY"), 0);
        assertEquals(-3.1f, get(flake, "flakeSpeedY"), 1e-5f);
    }

    @Test
    public void spiralsKeepTheirFlakesOnAnEllipseAroundTheCentre() {
        Flake flake = flake(10, "0");
        for (int i = 0; i < 20; i++) {
            frames(flake, 1);
            float dx = (get(flake, "flakeX") - flake.flakeXOffset) / flake.radiusX;
            float dy = (get(flake, "flakeY") - flake.flakeYOffset) / flake.radiusY;
            // For physics 10, each frame's position taken from the offsets and divided by the
            // radii must satisfy dx² + dy² = 1 within 0.001, which puts it on the ellipse.
            assertEquals(1, dx * dx + dy * dy, 1e-3);
        }
    }

    @Test
    public void staticFlakesKeepTheirColourWhileEachEffectModeChangesAlphaOrColour() {
        settings.setEffectIntensity(100);
        for (int mode = 0; mode <= 6; mode++) {
            Flake flake = flake(1, String.valueOf(mode));
            // The same Paint object is read before and after frames, so the test sees its colour
            // changed in place.
            Paint paint = ReflectionHelpers.getField(flake, "basePaint");
            // One frame runs first, so both colours compared come from updates rather than from
            // construction.
            frames(flake, 1);
            int before = paint.getColor();
            frames(flake, 3);
            int after = paint.getColor();
            // Masking with 0xFFFFFF drops alpha and keeps the RGB bits. Mode 0 must leave the
            // colour unchanged, modes 1 and 2 may change only alpha, and modes 3 to 6 must change
            // RGB.
            boolean rgbChanged = (before & 0xFFFFFF) != (after & 0xFFFFFF);
            if (mode == 0) {
                assertEquals(before, after);
            } else if (mode <= 2) {
                assertNotEquals(Color.alpha(before), Color.alpha(after));
                assertTrue(!rgbChanged);
            } else {
                assertTrue("mode " + mode, rgbChanged);
            }
        }
    }
}
