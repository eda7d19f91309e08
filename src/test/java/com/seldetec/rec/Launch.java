/*
 * The start: Robolectric stands for Android and opens the app as the launcher does, then asks for
 * the page the activity loaded through the activity's own WebViewClient, as the WebView would,
 * and prints its URL, HTTP status and title. Run: mvn -q test -Dtest=Launch
 */
package com.seldetec.rec;

import static java.nio.charset.StandardCharsets.UTF_8;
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
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();
        Host.idle();
        WebView w = Host.web(a);
        String url = shadowOf(w).getLastLoadedUrl();
        WebResourceResponse r = Host.get(w, url);
        String page = new String(r.getData().readAllBytes(), UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page);
        // A response made without a status is a 200 to the WebView.
        int status = r.getStatusCode() == 0 ? 200 : r.getStatusCode();
        System.out.println(url + " " + status + " " + (title.find() ? title.group(1).trim() : ""));
    }
}
