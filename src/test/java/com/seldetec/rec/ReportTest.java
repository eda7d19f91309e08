/*
 * The diagnostic report: sent to the stand-in server in stubs/, or copied to the clipboard.
 */
package com.seldetec.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * Each test gets its own set-up activity and WebView from these field initializers.
     */
    private final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = Host.web(app);

    @Test
    public void sendDeliversTheReportAndTellsThePage() throws Exception {
        // The stub server writes each report it receives as a file into this folder.
        Path folder = Files.createTempDirectory("reports");
        // The server listens on the port from the app's own server URL, so the report the app
        // sends reaches it.
        HttpServer server = UpdateServer.start(URI.create(app.getString(R.string.server)).getPort(), folder);
        try {
            Host.call(web, "sendReport");
            // The send completes off the calling thread, so the test waits until the page is told
            // onReport(true).
            Host.until(() -> Host.pushed(web).contains("onReport(true)"), 10_000);
        } finally {
            // Stopping in finally frees the port even when the wait times out.
            server.stop(0);
        }
        File[] stored = folder.toFile().listFiles((d, n) -> n.startsWith("report-"));
        // Exactly one stored file starting with report- shows the report arrived once.
        assertEquals(1, stored.length);
        JSONObject report = new JSONObject(Files.readString(stored[0].toPath()));
        assertEquals("1.0", report.getString("version"));
        assertEquals("native", report.getJSONObject("prefs").getString("res"));
        assertEquals("idle", report.getJSONObject("state").getString("phase"));
        // The report bundles the app version, the settings, the service state and the device probe
        // with its plan.
        assertTrue(report.getJSONObject("probe").has("plan"));
    }

    @Test
    public void unreachableServerGivesFalseAndCopyGoesToTheClipboard() throws Exception {
        // With no server listening at that port, the page is told onReport(false).
        Host.call(web, "sendReport");
        Host.until(() -> Host.pushed(web).contains("onReport(false)"), 10_000);
        Host.call(web, "copyReport");
        Host.until(() -> Host.pushed(web).contains("onReport(\"copied\")"), 10_000);
        String text = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // No videos were added in this test, so the copied report's library count is 0.
        assertEquals(0, new JSONObject(text).getJSONObject("library").getInt("count"));
    }
}
