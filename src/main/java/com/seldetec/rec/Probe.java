/*
 * Tells what the device can record and turns the settings into a recording plan: the size, frame
 * rate, codec and bit rate the Recorder configures its encoder and virtual display with. The plan
 * keeps within the display and, where the device lists one, within the chosen encoder.
 */
package com.seldetec.rec;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import org.json.JSONObject;

final class Probe {
    private Probe() {}

    /** What one recording is made with. */
    static final class Plan {
        final int w, h, fps, bitRate, dpi;
        final String mime;

        Plan(int w, int h, int fps, String mime, int bitRate, int dpi) {
            this.w = w;
            this.h = h;
            this.fps = fps;
            this.mime = mime;
            this.bitRate = bitRate;
            this.dpi = dpi;
        }

        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("w", w).put("h", h).put("fps", fps).put("mime", mime)
                        .put("bitRate", bitRate).put("dpi", dpi);
            } catch (Exception ignored) {}
            return o;
        }
    }

    private static Display display(Context c) {
        return c.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    }

    private static DisplayMetrics real(Display d) {
        DisplayMetrics dm = new DisplayMetrics();
        d.getRealMetrics(dm);
        return dm;
    }

    /** The first encoder's capabilities for mime, or null where the device lists none. */
    static MediaCodecInfo.VideoCapabilities encoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String t : info.getSupportedTypes()) {
                if (t.equalsIgnoreCase(mime)) return info.getCapabilitiesForType(t).getVideoCapabilities();
            }
        }
        return null;
    }

    static Plan plan(Context c) {
        Display d = display(c);
        DisplayMetrics dm = real(d);
        int w = dm.widthPixels, h = dm.heightPixels;
        String o = Prefs.str(c, "orientation");
        if ("portrait".equals(o) && w > h || "landscape".equals(o) && h > w) {
            int t = w; w = h; h = t;
        }
        // "native" is no number, so it keeps the display's size; a res never scales up.
        int res = Prefs.num(c, "res", 0);
        double scale = res > 0 && res < Math.min(w, h) ? (double) res / Math.min(w, h) : 1;
        w = even(w * scale);
        h = even(h * scale);
        int fps = Math.min(Prefs.num(c, "fps", 60), Math.max(1, Math.round(d.getRefreshRate())));

        MediaCodecInfo.VideoCapabilities hevc = "hevc".equals(Prefs.str(c, "codec"))
                ? encoder(MediaFormat.MIMETYPE_VIDEO_HEVC) : null;
        String mime = hevc != null ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaCodecInfo.VideoCapabilities vc = hevc != null ? hevc : encoder(mime);
        if (vc != null) {
            // Shrink in steps until the encoder takes the size; most top out near 4K.
            double fit = Math.min(1, Math.min(vc.getSupportedWidths().getUpper() / (double) w,
                    vc.getSupportedHeights().getUpper() / (double) h));
            w = even(w * fit);
            h = even(h * fit);
            int wa = Math.max(2, vc.getWidthAlignment()), ha = Math.max(2, vc.getHeightAlignment());
            w -= w % wa;
            h -= h % ha;
            while (!vc.isSizeSupported(w, h) && w > 2 * wa && h > 2 * ha) {
                w = (w * 9 / 10) / wa * wa;
                h = (h * 9 / 10) / ha * ha;
            }
            if (vc.isSizeSupported(w, h)) {
                fps = (int) Math.min(fps, Math.floor(vc.getSupportedFrameRatesFor(w, h).getUpper()));
            }
        }
        // Bits per pixel for each quality.
        double bpp = switch (Prefs.str(c, "quality")) {
            case "low" -> 0.04;
            case "medium" -> 0.07;
            default -> 0.12;
        };
        int bitRate = (int) Math.min(Integer.MAX_VALUE, (long) w * h * fps * bpp);
        if (vc != null) bitRate = vc.getBitrateRange().clamp(bitRate);
        return new Plan(w, h, fps, mime, bitRate, dm.densityDpi);
    }

    private static int even(double v) {
        return Math.max(2, (int) Math.round(v) & ~1);
    }

    /** The device check the page shows. */
    static JSONObject json(Context c) {
        JSONObject o = new JSONObject();
        try {
            Display d = display(c);
            DisplayMetrics dm = real(d);
            o.put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                    .put("maker", Build.MANUFACTURER).put("model", Build.MODEL);
            o.put("display", new JSONObject().put("w", dm.widthPixels).put("h", dm.heightPixels)
                    .put("dpi", dm.densityDpi).put("hz", d.getRefreshRate()));
            o.put("encoders", new JSONObject()
                    .put("avc", encoder(MediaFormat.MIMETYPE_VIDEO_AVC) != null)
                    .put("hevc", encoder(MediaFormat.MIMETYPE_VIDEO_HEVC) != null));
            o.put("plan", plan(c).json());
        } catch (Exception ignored) {}
        return o;
    }
}
