/*
 * The start: a stand-in for the system's wallpaper host, run by Robolectric. It starts Androids as
 * the system does, hands its engine a bitmap surface, lets it draw about two seconds of frames and
 * writes target/wallpaper.png; then it opens the settings screen and writes target/settings.png.
 * It asserts nothing. Run it with: mvn -B -q test -Dtest=WallpaperHost
 */
package chris.cooper.androids.full;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;

    /** Creates the service and its engine, and shows the engine on the surface, in the system's order. */
    public static WallpaperService.Engine show(Androids service, BitmapSurfaceHolder surface) {
        WallpaperService.Engine engine = service.onCreateEngine();
        Shadow.<ShadowWallpaperEngine>extract(engine).setSurfaceHolder(surface);
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Lets the main looper run for the given number of 16 ms frames. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void start() throws IOException {
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(WIDTH, HEIGHT);
        show(Robolectric.buildService(Androids.class).create().get(), surface);
        frames(125);
        save(surface.bitmap, "target/wallpaper.png");

        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
        Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        settings.getWindow().getDecorView().draw(new Canvas(screen));
        save(screen, "target/settings.png");
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
