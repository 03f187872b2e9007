/*
 * Part of the wallpaper host stand-in: a surface whose canvas draws on a bitmap, so a frame can be
 * read back and saved.
 */
package chris.cooper.androids.full;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.robolectric.shadows.ShadowSurfaceView;

public class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {

    public final Bitmap bitmap;
    /** How many canvases the engine has locked, one a drawn frame once it runs. */
    public int locks;

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        locks++;
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
