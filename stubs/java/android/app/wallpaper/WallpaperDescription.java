/*
 * Stand-in for android.app.wallpaper.WallpaperDescription (API 36): Robolectric 4.18.1's
 * WallpaperManager shadow names it, and the SDK 35 host lacks it, so WallpaperManager could not
 * load under the tests without it. Nothing of the app uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
