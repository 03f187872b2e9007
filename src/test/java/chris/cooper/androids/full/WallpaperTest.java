package chris.cooper.androids.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    private final BitmapSurfaceHolder surface = new BitmapSurfaceHolder(WallpaperHost.WIDTH, WallpaperHost.HEIGHT);
    private final Androids service = Robolectric.buildService(Androids.class).create().get();

    @Test
    public void drawsTintedPatternAndFlakesWithFirstRunValues() {
        WallpaperHost.show(service, surface);
        WallpaperHost.frames(10);

        Bitmap pattern = ((BitmapDrawable) service.background3).getBitmap();
        assertEquals(2 * WallpaperHost.WIDTH, pattern.getWidth());
        int ground = pattern.getPixel(0, 0);
        int shape = pattern.getPixel(pattern.getWidth() / 2, pattern.getHeight() / 2);
        // Preset 1's background colour is dark green with no blue: the tint keeps that balance.
        assertEquals(0, Color.blue(shape));
        assertTrue(Color.green(shape) > Color.red(shape) && Color.red(shape) > Color.red(ground));

        int flakePixels = 0;
        for (int y = 0; y < WallpaperHost.HEIGHT; y++) {
            for (int x = 0; x < WallpaperHost.WIDTH; x++) {
                int pixel = surface.bitmap.getPixel(x, y);
                if (pixel != ground && pixel != shape) {
                    flakePixels++;
                }
            }
        }
        assertTrue(flakePixels > 1000);
    }
}
