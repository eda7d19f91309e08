/*
 * Loads a single-page UI from assets/ui into a WebView under an https host that only exists inside
 * the app, and lets that page drive the app through a JavaScript bridge named "SS". Requests to
 * that host are answered locally: thumbnails come from Library and everything else from assets.
 * Other https links are handed to other apps. Native events go back to the page through push,
 * which posts a window.fn(...) call onto the main thread, so worker threads, the RecService
 * listener and the Updater listener all reach the page the same way. The lifecycle callbacks keep
 * the static visible flag, the RecService listener and appShown in step with whether the activity
 * is resumed.
 */
package com.seldetec.rec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

/**
 * Hosts the page from assets/ui in a WebView and exposes the native side
 * (recording service, permissions, library, updates) to it as "SS".
 */
public class MainActivity extends Activity {
    /**
     * shouldInterceptRequest answers every request whose host matches this name with either an
     * asset or a 404, so pages under it are never fetched from the network.
     */
    private static final String HOST = "app.ssrec";

    /**
     * Assigned once in onCreate; push checks it for null before running script.
     */
    private WebView web;
    /**
     * Bridge methods run on a WebView background thread, not the main thread, so anything that
     * touches views, starts activities or calls into the service is posted through this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** True while the activity is resumed. */
    static volatile boolean visible;

    /**
     * Every requestPermissions call uses this one request code; onRequestPermissionsResult ignores
     * the code and reports the whole perms() snapshot.
     */
    private static final int ASK_PERMS = 7;

    /**
     * Registered in onResume and removed in onPause, so state changes reach the page only while
     * the activity is in front; push treats each state's toString as JSON.
     */
    private final RecService.Listener stateListener = s ->
            push("onState", s.toString());
    private String lastPhase = "idle";

    /**
     * The bridge and the WebViewClient are installed before loadUrl, so the first request already
     * goes through the interceptor. The update listener is set before the launch check thread
     * starts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.setStatusBarColor(0xFF0B0A08);   // --bg, so the chrome fades into the page
        w.setNavigationBarColor(0xFF0B0A08);

        web = new WebView(this);
        web.setBackgroundColor(0xFF0B0A08);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // File and content URLs are switched off because every resource the page uses is served by
        // shouldInterceptRequest.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(true);
        ws.setTextZoom(100);               // ignore the system font scale
        // Each @JavascriptInterface method of Bridge becomes callable from the page as
        // window.SS.name(...).
        web.addJavascriptInterface(new Bridge(), "SS");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false lets the WebView load the URL itself; the final return true
                // cancels every other navigation, whether or not an app accepted the Intent.
                if (HOST.equals(u.getHost())) {
                    return false;      // our own pages stay put
                }
                if ("https".equals(u.getScheme())) {
                    // Only https links are handed to another app;
                    // every other scheme is dropped.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, u));
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning null for other hosts leaves the request to the WebView's normal
                // loading.
                if (!HOST.equals(u.getHost())) {
                    return null;
                }
                // A URL with no path, such as the bare host, is served like "/".
                String path = u.getPath() == null ? "/" : u.getPath();
                try {
                    // The last segment is the numeric library id, so "/thumb/42" calls
                    // Library.thumb(this, 42). A non-numeric id throws NumberFormatException,
                    // which the catch turns into a 404.
                    if (path.startsWith("/thumb/")) {
                        byte[] jpg = Library.thumb(MainActivity.this,
                                Long.parseLong(u.getLastPathSegment()));
                        return jpg != null
                                ? new WebResourceResponse("image/jpeg", null,
                                new ByteArrayInputStream(jpg))
                                : missing();
                    }
                    if (path.equals("/")) {
                        path = "/index.html";
                    }
                    // Any path containing ".." gets a 404 before the asset lookup, so a request
                    // cannot reach outside the ui folder in assets.
                    if (path.contains("..")) {
                        return missing();
                    }
                    // assets/ui/* is the whole UI. The path keeps its leading slash, so
                    // "/css/app.css" opens "ui/css/app.css". A missing asset makes open throw, and
                    // the catch answers with a 404. "UTF-8" is declared for every response, binary
                    // types included; only the MIME type changes with the extension.
                    return new WebResourceResponse(mime(path), "UTF-8",
                            getAssets().open("ui" + path));
                } catch (Exception e) {
                    return missing();
                }
            }
        });
        setContentView(web);
        // The page gets an https origin on the local host, while all of its content still comes
        // from the interceptor.
        web.loadUrl("https://" + HOST + "/index.html");

        // Update progress is posted to the page on the main thread; the
        // worker thread must not poke the WebView directly.
        Updater.listen(s -> push("onUpdate", s.toString()));
        // Quiet background check on launch.
        new Thread(() -> Updater.check(getApplicationContext(), false)).start();
    }

    /**
     * A 404 with an empty body. It covers missing assets, bad thumbnail ids, paths containing ".."
     * and any exception thrown while serving.
     */
    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", null, 404, "Not here",
                null, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Matches on the extension only, and case matters: "/app.JS" and "/font.woff" both fall
     * through to application/octet-stream.
     */
    private static String mime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        RecService.appShown(this, true);   // bubble stays home
        RecService.listen(stateListener);
        // Bring the bubble service up when it is enabled and allowed.
        if (Prefs.bool(this, "bubble") && Settings.canDrawOverlays(this)
                && RecService.instance == null) {
            try {
                startForegroundService(new Intent(this, RecService.class)
                        .setAction(RecService.ACT_READY));
            } catch (RuntimeException ignored) {
                // The start may be refused; the next resume tries again.
            }
        }
        // The argument is pasted in as script text, so the page receives window.onResumeApp(null).
        push("onResumeApp", "null");
        Updater.resumeIfAllowed(this);
        Updater.resumeConfirm(this);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // The delete confirmation may have changed the library; let the page reload it.
        if (req == Library.ASK_DELETE) {
            // The result code and data are ignored; the request code alone decides whether the
            // page is told.
            push("onLibraryChanged", "null");
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        RecService.unlisten(stateListener);
        RecService.appShown(this, false);  // bubble back to duty
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before the WebView is destroyed, so Updater no longer holds this
        // activity's callback.
        Updater.listen(null);
        if (web != null) {
            web.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The page owns the stack: settings sheet closes, detail view pops.
        // Only when it has nothing left to give up do we really leave.
        web.evaluateJavascript(
                "window.onBack ? window.onBack() : false",
                v -> {
                    if (!"true".equals(v)) {
                        super.onBackPressed();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int c, String[] p, int[] g) {
        // Report the new grant state to the page, granted or not.
        push("onPerms", perms().toString());
    }

    /** Calls window.fn(jsonArg) on the main thread; safe from any thread and
     *  tolerant of the page not existing yet. */
    private void push(String fn, String jsonArg) {
        // jsonArg is inserted into the script unchanged, so callers pass ready JavaScript literal
        // text: a JSON object string, "null", "true"/"false" or JSONObject.quote output. The
        // "window.fn &&" guard makes the call do nothing when the page has not defined that
        // handler.
        ui.post(() -> {
            if (web != null) {
                web.evaluateJavascript("window." + fn + " && window." + fn + "(" + jsonArg + ")",
                        null);
            }
            // onState messages are also read natively. For example,
            // {"phase":"countdown","count":1} while visible sends the whole task to the back, but
            // a count of 2 does not. A missing count reads as 0 through optInt and also triggers
            // the move. Text that is not JSON is skipped by the catch.
            if ("onState".equals(fn)) {
                try {
                    String ph = new JSONObject(jsonArg).optString("phase");
                    if ("countdown".equals(ph)
                            && new JSONObject(jsonArg).optInt("count") <= 1
                            && visible) {
                        // The countdown is about to end: get the app out of
                        // the way before recording starts.
                        moveTaskToBack(true);
                    }
                    lastPhase = ph;
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * "notes" is true below API 33, where this code checks no notification permission. "videos"
     * checks READ_MEDIA_VIDEO on 33 and above and READ_EXTERNAL_STORAGE below, the same permission
     * ask("videos") requests.
     */
    private JSONObject perms() {
        JSONObject o = new JSONObject();
        try {
            o.put("mic", checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED);
            o.put("notes", Build.VERSION.SDK_INT < 33
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
            o.put("overlay", Settings.canDrawOverlays(this));
            o.put("videos", checkSelfPermission(
                    Build.VERSION.SDK_INT >= 33
                            ? Manifest.permission.READ_MEDIA_VIDEO
                            : Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Everything the page calls through the "SS" interface. */
    private final class Bridge {

        /**
         * These getters run on the bridge thread and return JSON text that the page parses itself.
         */
        @JavascriptInterface
        public String state() {
            return RecService.state().toString();
        }

        @JavascriptInterface
        public String prefs() {
            return Prefs.json(MainActivity.this).toString();
        }

        @JavascriptInterface
        public String probe() {
            return Probe.json(MainActivity.this).toString();
        }

        @JavascriptInterface
        public String perms() {
            return MainActivity.this.perms().toString();
        }

        @JavascriptInterface
        public String lang() {
            // The system language; the page decides what to do with it.
            return getResources().getConfiguration().getLocales().get(0).getLanguage();
        }

        @JavascriptInterface
        public String library() {
            return Library.list(MainActivity.this).toString();
        }

        @JavascriptInterface
        public long free() {
            try {
                return new StatFs(getExternalFilesDir(null).getPath()).getAvailableBytes();
            } catch (Exception e) {
                return -1;
            }
        }

        @JavascriptInterface
        public boolean setPref(String key, String val) {
            // The return value is Prefs.set's verdict, so unknown keys give false. The bubble keys
            // also post bubbleChanged to the main thread, because it starts or stops a service.
            boolean ok = Prefs.set(MainActivity.this, key, val);
            // Bubble settings take effect right away.
            if ("bubble".equals(key) || "bubbleHide".equals(key)) {
                ui.post(this::bubbleChanged);
            }
            return ok;
        }

        /** Starts, refreshes or quits the bubble service to match the settings. */
        private void bubbleChanged() {
            // Three outcomes. With the bubble on and overlays allowed, a missing service is
            // started with READY and a running one is refreshed. With either condition false, a
            // running service is sent QUIT. If the service is not running and the bubble is off,
            // nothing happens.
            RecService svc = RecService.instance;
            if (Prefs.bool(MainActivity.this, "bubble") && Settings.canDrawOverlays(MainActivity.this)) {
                if (svc == null) {
                    startForegroundService(new Intent(MainActivity.this, RecService.class)
                            .setAction(RecService.ACT_READY));
                } else {
                    svc.refreshBubble();
                }
            } else if (svc != null) {
                startService(new Intent(MainActivity.this, RecService.class)
                        .setAction(RecService.ACT_QUIT));
            }
        }

        @JavascriptInterface
        public void record() {
            // Always through the consent screen.
            ui.post(() -> startActivity(new Intent(MainActivity.this, ConsentActivity.class)));
        }

        @JavascriptInterface
        public void stop() {
            // stop, pause and resume all read RecService.instance when the posted task runs on the
            // main thread, and do nothing if no service exists then.
            ui.post(() -> {
                RecService s = RecService.instance;
                if (s != null) {
                    s.stop();
                }
            });
        }

        @JavascriptInterface
        public void pause() {
            ui.post(() -> {
                RecService s = RecService.instance;
                if (s != null) {
                    s.pause();
                }
            });
        }

        @JavascriptInterface
        public void resume() {
            ui.post(() -> {
                RecService s = RecService.instance;
                if (s != null) {
                    s.resume();
                }
            });
        }

        @JavascriptInterface
        public void haptic() {
            ui.post(() -> web.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP));
        }

        @JavascriptInterface
        public void ask(String permission) {
            ui.post(() -> {
                switch (permission) {
                    case "mic" -> requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            ASK_PERMS);
                    case "notes" -> {
                        if (Build.VERSION.SDK_INT >= 33) {
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    ASK_PERMS);
                        }
                    }
                    case "overlay" -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // some skins
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())));
                        }
                    }
                    case "app" -> { // every grant in one page
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                    }
                    case "videos" -> {
                        // Read access to the saved videos.
                        requestPermissions(new String[]{
                                Build.VERSION.SDK_INT >= 33
                                        ? Manifest.permission.READ_MEDIA_VIDEO
                                        : Manifest.permission.READ_EXTERNAL_STORAGE
                        }, ASK_PERMS);
                    }
                }
            });
        }

        @JavascriptInterface
        public void play(long id) {
            ui.post(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Library.uri(id), "video/mp4")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (ActivityNotFoundException e) {
                    push("onToast", JSONObject.quote(getString(R.string.no_player)));
                }
            });
        }

        @JavascriptInterface
        public void share(long id) {
            ui.post(() -> startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType("video/mp4")
                            .putExtra(Intent.EXTRA_STREAM, Library.uri(id))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)));
        }

        @JavascriptInterface
        public void remove(long id) {
            ui.post(() -> {
                try {
                    if (Library.delete(MainActivity.this, id)) {
                        push("onLibraryChanged", "null");
                    }
                } catch (Exception e) {
                    push("onToast", JSONObject.quote(getString(R.string.cant_delete)));
                }
            });
        }

        @JavascriptInterface
        public boolean rename(long id, String name) {
            return Library.rename(MainActivity.this, id, name);
        }

        @JavascriptInterface
        public String update() {
            return Updater.state().toString();
        }

        @JavascriptInterface
        public void checkUpdate() {
            // A check the user asked for, unlike the quiet one on launch.
            new Thread(() -> Updater.check(getApplicationContext(), true)).start();
        }

        @JavascriptInterface
        public void installUpdate() {
            // Posted to the main thread because Updater.install is given the activity itself.
            ui.post(() -> Updater.install(MainActivity.this));
        }

        @JavascriptInterface
        public void sendReport() {
            // Off the bridge thread; the result comes back through push.
            new Thread(() -> {
                boolean ok = Report.send(getApplicationContext());
                // The page gets boolean true/false here, while copyReport sends the string
                // "copied" to the same onReport handler, so that handler must accept both types.
                push("onReport", ok ? "true" : "false");
            }, "report").start();
        }

        @JavascriptInterface
        public void copyReport() {
            // Builds the report off the bridge thread, then copies it to the clipboard.
            new Thread(() -> {
                String text = Report.build(getApplicationContext()).toString();
                // The report is built on the "report" thread; only the clipboard write and the
                // push run on the main thread.
                ui.post(() -> {
                    getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText(
                                    "SS Rec report", text));
                    push("onReport", JSONObject.quote("copied"));
                });
            }, "report").start();
        }

        @JavascriptInterface
        public void open(String url) {
            if (url == null || !url.startsWith("https://")) {
                return;
            }
            ui.post(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                }
            });
        }

        @JavascriptInterface
        public String version() {
            return BuildInfo.VERSION;
        }
    }
}
