/*
 * Part of the wallpaper host stand-in. Robolectric has no wallpaper host, so an engine gets no
 * surface and isPreview() fails. This shadow gives the engine the surface that the host hands it
 * and reports a wallpaper shown on the home screen, not a preview.
 */
package chris.cooper.androids.full;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    private SurfaceHolder surfaceHolder;

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Implementation
    protected boolean isPreview() {
        return false;
    }
}
