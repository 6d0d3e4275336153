/*
 * Hosts the Capacitor bridge's WebView in an edge-to-edge window and, on every insets pass, sets
 * its margins from InsetsDecision so the page sits clear of system bars and cutouts. The status
 * bar and window background share one color, so the strips left uncovered by those margins match
 * the bars. applyStatusBarColor later swaps that color and picks the bar icon appearance from its
 * luminance. onResume notifies WallpaperBootstrap each time the activity returns to the
 * foreground.
 */
package com.cyvatra.orapronobis;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.cyvatra.orapronobis.bridge.OraDayBridgePlugin;
import com.cyvatra.orapronobis.shell.FreshnessCheck;
import com.cyvatra.orapronobis.shell.InsetsDecision;
import com.cyvatra.orapronobis.wallpaper.WallpaperBootstrap;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate, because Capacitor builds the bridge there and only plugins
    // registered by then are loaded.
    registerPlugin(OraDayBridgePlugin.class);
    super.onCreate(savedInstanceState);
    WebView webView = getBridge().getWebView();

    // Edge-to-edge: the decor no longer fits system windows; the WebView
    // margins are set from the window insets below.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    int groundColor = getColor(R.color.app_ground);
    getWindow().setStatusBarColor(groundColor);
    getWindow().setBackgroundDrawable(new ColorDrawable(groundColor));
    // System status bar height, passed to the inset computation as a fallback.
    final int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    // getIdentifier returns 0 when the resource is absent, so the fallback becomes 0 rather than a
    // failed lookup.
    final int statusBarHeight = statusBarHeightId > 0 ? getResources().getDimensionPixelSize(statusBarHeightId) : 0;
    // Cleared so only the margins set below offset the page; padding would stack with them.
    webView.setPadding(0, 0, 0, 0);
    View decorView = getWindow().getDecorView();
    ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, windowInsets) -> {
      // Cutouts are merged with the system bars so a notch on any side widens that side's margin,
      // while the navigation bar bottom is passed separately.
      Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets bottomInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
      InsetsDecision.Margins margins = InsetsDecision.compute(
        systemInsets.top,
        systemInsets.bottom,
        systemInsets.left,
        systemInsets.right,
        bottomInsets.bottom,
        statusBarHeight
      );
      Log.d("OPN-INSETS", "applied margins left=" + margins.getLeft() + " top=" + margins.getTop() + " right=" + margins.getRight() + " bottom=" + margins.getBottom());
      ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
      if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) layoutParams;
        // setLayoutParams requests a new layout, so it is skipped when nothing changed to avoid a
        // relayout on every repeated inset dispatch.
        if (margin.leftMargin != margins.getLeft() || margin.topMargin != margins.getTop() || margin.rightMargin != margins.getRight() || margin.bottomMargin != margins.getBottom()) {
          margin.setMargins(margins.getLeft(), margins.getTop(), margins.getRight(), margins.getBottom());
          webView.setLayoutParams(margin);
        }
      }
      // Returned unconsumed so child views still receive the same insets.
      return windowInsets;
    });
    // Insets are only dispatched to an attached view, so a detached decor waits for attach; the
    // listener removes itself to fire once.
    if (decorView.isAttachedToWindow()) {
      ViewCompat.requestApplyInsets(decorView);
    } else {
      decorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) { ViewCompat.requestApplyInsets(v); v.removeOnAttachStateChangeListener(this); }
        @Override public void onViewDetachedFromWindow(View v) {}
      });
    }

    // Light system bar appearance (dark icons) until the app reports a color.
    WindowCompat.getInsetsController(getWindow(), webView).setAppearanceLightStatusBars(true);
    WindowCompat.getInsetsController(getWindow(), webView).setAppearanceLightNavigationBars(true);

    FreshnessCheck.runColdLaunchCheck(this, webView);
  }

  public void applyStatusBarColor(int color) {
    // Posted to the UI thread so callers on other threads can use it, since window changes must
    // run there.
    runOnUiThread(() -> {
      getWindow().setStatusBarColor(color);
      getWindow().setBackgroundDrawable(new ColorDrawable(color));
      // Rec. 709 luma weights; for 0x336699 (51,102,153) this gives about 94.8/255 ≈ 0.37, so the
      // bars get a dark appearance with light icons, while white gives 1.0 and dark icons.
      double luminance = (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)) / 255.0;
      boolean lightBars = luminance > 0.5;
      WebView webView = getBridge().getWebView();
      WindowCompat.getInsetsController(getWindow(), webView).setAppearanceLightStatusBars(lightBars);
      WindowCompat.getInsetsController(getWindow(), webView).setAppearanceLightNavigationBars(lightBars);
    });
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Capacitor hands results only to legacy plugins, so the bridge plugin's handler gets them here.
    ((OraDayBridgePlugin) getBridge().getPlugin("OraDayBridge").getInstance()).handleRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, not just cold start, unlike the check in onCreate.
    WallpaperBootstrap.onAppOpen(this);
  }

}
