/*
 * The app's start: boots the host (Robolectric) on the project's own manifest and resources, takes
 * MainActivity through create, start and resume, and prints what a user would see. Run it with
 * `mvn -q test-compile exec:exec` (see the README).
 */
package com.cyvatra.orapronobis;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.startup.InitializationProvider;
import com.getcapacitor.Bridge;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Android creates the manifest's providers at process start; Robolectric only on demand.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.cyvatra.orapronobis.androidx-startup");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        System.out.println("WebView shows: " + webView.getUrl());
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        System.out.printf("Window ground: #%08X%n", ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        System.out.println("WebView margins (left, top, right, bottom): " + margins.leftMargin + ", "
            + margins.topMargin + ", " + margins.rightMargin + ", " + margins.bottomMargin);
    }
}
