/*
 * Opening the app: MainActivity loads its page from assets through its interceptor; unknown paths
 * and ".." get a 404, and the files the page links to are all served.
 */
package com.seldetec.rec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = Host.web(app);

    @Test
    public void opensThePageFromAssets() throws Exception {
        assertEquals("https://app.ssrec/index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = Host.get(web, "https://app.ssrec/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<title>"));
        assertEquals(404, Host.get(web, "https://app.ssrec/nope.css").getStatusCode());
        assertEquals(404, Host.get(web, "https://app.ssrec/../AndroidManifest.xml").getStatusCode());
        assertEquals(404, Host.get(web, "https://app.ssrec/thumb/abc").getStatusCode());
    }

    @Test
    public void servesEveryFileThePageLinks() throws Exception {
        String page = new String(Host.get(web, "https://app.ssrec/").getData().readAllBytes(), UTF_8);
        Matcher link = Pattern.compile("(?:src|href)=\"([^\"#:]+)\"").matcher(page);
        while (link.find()) {
            WebResourceResponse r = Host.get(web, "https://app.ssrec/" + link.group(1));
            assertEquals(link.group(1), 0, r.getStatusCode());
        }
    }

    @Test
    public void smallBridgeCallsAndLinks() throws Exception {
        Host.call(web, "open", "http://example.com/");
        assertNull(shadowOf(app).getNextStartedActivity());
        Host.call(web, "open", "https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("1.0", Host.call(web, "version"));
        assertEquals("en", Host.call(web, "lang"));
        Host.call(web, "haptic");

        // A link in the page: https leaves for another app, our own host stays.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, Host.request("https://app.ssrec/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://example.com/x")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // Back asks the page first: "true" keeps the activity, anything else leaves.
        app.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(app.isFinishing());
        app.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(app.isFinishing());
    }
}
