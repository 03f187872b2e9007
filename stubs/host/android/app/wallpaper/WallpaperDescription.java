/*
 * Part of the wallpaper host stand-in. Robolectric's WallpaperManager shadow names this class,
 * which Android 15's classes lack; an empty class lets WallpaperManager load.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
