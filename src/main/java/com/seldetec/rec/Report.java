/*
 * The diagnostic report: what the app already knows about itself, the device, the settings, the
 * recorder and the library, as one JSON object. It is POSTed to the server's report address or
 * copied to the clipboard by MainActivity.
 */
package com.seldetec.rec;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Report {
    private static final String TAG = "SSRec";

    private Report() {}

    static JSONObject build(Context c) {
        JSONObject o = new JSONObject();
        try {
            o.put("version", BuildInfo.VERSION).put("code", BuildInfo.CODE)
                    .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                    .put("maker", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("time", System.currentTimeMillis());
            o.put("prefs", Prefs.json(c));
            o.put("probe", Probe.json(c));
            // The recorder's state holds the audio health.
            o.put("state", RecService.state());
            JSONArray lib = Library.list(c);
            o.put("library", new JSONObject().put("count", lib.length())
                    .put("bytes", Library.totalBytes(lib)));
        } catch (Exception ignored) {}
        return o;
    }

    /** True only when the server answered 2xx. */
    static boolean send(Context c) {
        try {
            HttpURLConnection con = (HttpURLConnection) Updater.server(c, "/report").openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(build(c).toString().getBytes(StandardCharsets.UTF_8));
            }
            return con.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            Log.w(TAG, "report: " + e);
            return false;
        }
    }
}
