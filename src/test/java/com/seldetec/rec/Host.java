/*
 * Test helpers that do the host's part: what the WebView does with the page (requests through the
 * activity's own WebViewClient, calls on the SS bridge, the last script pushed) and waiting for the
 * service's real threads while the main looper runs.
 */
package com.seldetec.rec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class Host {
    private Host() {}

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the WebView gets for url from the activity's interceptor. */
    static WebResourceResponse get(WebView w, String url) {
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, request(url));
    }

    static WebResourceRequest request(String url) {
        Uri u = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Calls SS.name(args) as the page does, then lets the main looper run. */
    static Object call(WebView w, String name, Object... args) throws Exception {
        Object bridge = shadowOf(w).getJavascriptInterface("SS");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object out = m.invoke(bridge, args);
                idle();
                return out;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The bubble's view while it is shown, else null. */
    static android.view.View bubble(android.content.Context c) {
        org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(
                c.getSystemService(android.view.WindowManager.class));
        for (android.view.View v : wm.getViews()) {
            if (v.getClass().getName().contains("Bubble")) return v;
        }
        return null;
    }

    static String pushed(WebView w) {
        return shadowOf(w).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock and real time on until done, or fails after ms. */
    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
