package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in signatures that SDK
 * 35 never calls; the SDK 35 jar lacks it, so without this empty class the wallpaper service's
 * stand-in cannot load.
 */
public final class WallpaperDescription {
}
