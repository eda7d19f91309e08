/*
 * Opening the app: MainActivity loads its page from assets through its interceptor; unknown paths
 * and ".." get a 404, and the files the page links to are all served.
 */
package com.seldetec.rec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final WebView web = Host.web(Robolectric.buildActivity(MainActivity.class).setup().get());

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
}
