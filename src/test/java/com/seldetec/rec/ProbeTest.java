/*
 * The device check and the recording plan the settings give, on a 1080×2400 screen at 60 Hz.
 */
package com.seldetec.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A screen of 360×800 dp at xxhdpi's density of 3 gives the 1080×2400 pixel screen the assertions
 * expect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ProbeTest {
    /**
     * Prefs.set writes through this Application, and Robolectric gives each test a new one, so
     * settings start empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceCheckTellsTheScreenAndThePlan() throws Exception {
        WebView web = Host.web(Robolectric.buildActivity(MainActivity.class).setup().get());
        Host.call(web, "setPref", "res", "720");
        JSONObject probe = new JSONObject((String) Host.call(web, "probe"));
        assertEquals(1080, probe.getJSONObject("display").getInt("w"));
        // No HEVC encoder is reported in this environment, so the plan picks video/avc.
        assertFalse(probe.getJSONObject("encoders").getBoolean("hevc"));
        JSONObject plan = probe.getJSONObject("plan");
        // Res 720 keeps the screen's shape: 2400 × 720 / 1080 = 1600 high.
        assertEquals(720, plan.getInt("w"));
        assertEquals(1600, plan.getInt("h"));
        assertEquals("video/avc", plan.getString("mime"));
    }

    /**
     * Takes keys and values in pairs, so an odd count fails on the missing value; settings stay
     * set between calls, so each later plan in a test carries all earlier ones.
     */
    private Probe.Plan plan(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) Prefs.set(app, keyValues[i], keyValues[i + 1]);
        return Probe.plan(app);
    }

    @Test
    public void planKeepsWithinTheScreenAndTheEncoder() {
        // With no settings, the plan is the full screen at its 60 Hz rate.
        Probe.Plan natural = plan();
        assertEquals(1080, natural.w);
        assertEquals(2400, natural.h);
        assertEquals(60, natural.fps);
        // A res above the screen's never scales up.
        assertEquals(1080, plan("res", "4000").w);
        // Res moves from 4000 to 480 here; landscape makes 480 the short side, and the long side
        // 480 × 2400 / 1080 = 1066.67 comes out as 1066.
        Probe.Plan wide = plan("res", "480", "orientation", "landscape");
        assertEquals(1066, wide.w);
        assertEquals(480, wide.h);
        // Frames never come faster than the screen draws them.
        assertEquals(60, plan("fps", "120").fps);
        // No HEVC encoder here, so hevc falls back to avc.
        assertEquals("video/avc", plan("codec", "hevc").mime);
        // Both plans still carry the earlier res, orientation, fps and codec settings, so only
        // quality differs between them.
        assertTrue(plan("quality", "low").bitRate < plan("quality", "high").bitRate);
    }
}
