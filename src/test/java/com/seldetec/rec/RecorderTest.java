/*
 * Recording through RecService on the screen-capture stand-in, and the Timeline rules the
 * recording's clock rests on.
 */
package com.seldetec.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * optString gives an empty string when the state has no phase, so callers can compare it
     * without a null check.
     */
    static String phase() {
        return RecService.state().optString("phase");
    }

    /** A started session, counting down, with room on the disk. */
    static ServiceController<RecService> counting(String audio) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers 1,000,000 total, free and available blocks for the app's external files
        // folder, giving the session room on the disk.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 1_000_000, 1_000_000);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A countdown of 1 keeps the wait before recording short; the phase reads countdown right
        // after the start command.
        Prefs.set(app, "countdown", "1");
        Prefs.set(app, "audio", audio);
        // The start intent carries RESULT_OK and an empty Intent as the capture grant, the same
        // extras the consent screen hands on.
        ServiceController<RecService> sc = Robolectric.buildService(RecService.class,
                new Intent(RecService.ACT_START).putExtra(RecService.EX_CODE, Activity.RESULT_OK)
                        .putExtra(RecService.EX_DATA, new Intent())).create().startCommand(0, 1);
        assertEquals("countdown", phase());
        return sc;
    }

    /** A started session, counted down and recording. */
    static ServiceController<RecService> recording(String audio) throws Exception {
        ServiceController<RecService> sc = counting(audio);
        // Host.until moves the main looper 50 ms and sleeps 20 ms of real time on each pass, so
        // both the countdown on the looper clock and the service's own threads make progress.
        Host.until(() -> phase().equals("recording"), 10_000);
        return sc;
    }

    @Test
    public void recordsTheScreenAndMicIntoMoviesSsRec() throws Exception {
        RecService s = recording("both").get();
        // Real time passes so the capture and encoder threads produce frames before the live state
        // is read.
        Thread.sleep(1500);
        Host.until(() -> RecService.state().optInt("fps") > 0, 5000);
        JSONObject live = RecService.state();
        // The whole state is the failure message, so a set audio problem shows what went wrong.
        assertEquals(live.toString(), JSONObject.NULL, live.getJSONObject("audio").get("problem"));
        // Audio "both" asks for internal audio and the microphone at once.
        assertTrue(live.getJSONObject("audio").getBoolean("internal"));
        assertTrue(live.getJSONObject("audio").getBoolean("mic"));
        s.stop();
        // stop moves to saving at once; idle comes only after the file is written on other
        // threads, hence the wait.
        assertEquals("saving", phase());
        Host.until(() -> phase().equals("idle"), 15_000);
        JSONObject saved = RecService.state().getJSONArray("saved").getJSONObject(0);
        assertTrue(saved.toString(), saved.getBoolean("ok"));
        // The saved file shows up in the MediaStore library with a non-zero size.
        JSONArray lib = Library.list(RuntimeEnvironment.getApplication());
        assertEquals(1, lib.length());
        assertTrue(lib.getJSONObject(0).getLong("bytes") > 0);
    }

    @Test
    public void sinkKeepsCodecConfigOutOfTheFrames() throws Exception {
        File f = File.createTempFile("sink", ".mp4");
        try (FileOutputStream file = new FileOutputStream(f)) {
            Mp4Sink sink = new Mp4Sink(file.getFD(), false);
            sink.setVideoFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64));
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            // A codec config buffer at time 0 goes in first; it is format data, not a frame.
            bi.set(0, 8, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            sink.write(true, ByteBuffer.allocate(8), bi);
            bi.set(0, 8, 1_000_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            sink.write(true, ByteBuffer.allocate(8), bi);
            bi.set(0, 8, 1_033_000, 0);
            sink.write(true, ByteBuffer.allocate(8), bi);
            // Duration runs from the first frame to the last, 1_033_000 − 1_000_000 = 33_000 µs;
            // counting the config buffer at 0 would give 1_033_000 and a third frame.
            assertEquals(33_000, sink.durationUs());
            assertTrue(sink.finish());
            assertEquals(2, sink.videoFrames);
        } finally {
            f.delete();
        }
    }

    @Test
    public void timelineLeavesPausesOut() {
        // Recording time starts at 1 s on the source clock; anything earlier maps to -1, and
        // elapsed time is clamped at 0.
        Timeline t = new Timeline(1_000_000);
        assertEquals(-1, t.map(999_999));
        assertEquals(0, t.elapsedUs(500_000));
        t.pause(3_000_000);
        // Pausing at 3 s freezes elapsed time at 3 − 1 = 2 s, and source times inside the pause
        // map to -1.
        assertEquals(2_000_000, t.elapsedUs(4_000_000));
        assertEquals(-1, t.map(3_500_000));
        t.resume(5_000_000);
        // The span stays known after it ends, for audio mapped late.
        assertEquals(-1, t.map(4_900_000));
        // After resuming at 5 s, the 2 s pause is left out: 5 s maps to 2 s, and 6 s gives 2 + 1 =
        // 3 s elapsed.
        assertEquals(2_000_000, t.map(5_000_000));
        assertEquals(3_000_000, t.elapsedUs(6_000_000));
        // Times before the pause still map by the start alone: 2.5 − 1 = 1.5 s.
        assertEquals(1_500_000, t.map(2_500_000));
    }
}
