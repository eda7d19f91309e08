/*
 * RecService's own jobs: the notifications' buttons reaching it, the actions it takes and
 * ignores, and the triggers that stop a recording.
 */
package com.seldetec.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Set by each test; end destroys the service through it while RecService.instance is set.
     */
    private ServiceController<RecService> sc;

    @After
    public void end() {
        if (RecService.instance != null) sc.destroy();
    }

    private Notification note(int id) {
        // Reads back the notification last posted under id from the service's NotificationManager
        // shadow.
        return shadowOf(sc.get().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Sends what a notification button's PendingIntent carries, as the system does. */
    private Intent press(Notification n, int button, String action) {
        // The button's PendingIntent keeps the intent it wraps; its action is checked before it is
        // delivered with start id 9.
        Intent sent = shadowOf(n.actions[button].actionIntent).getSavedIntent();
        assertEquals(action, sent.getAction());
        sc.withIntent(sent).startCommand(0, 9);
        return sent;
    }

    @Test
    public void notificationButtonsDriveTheService() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        sc = RecorderTest.recording("none");
        // Notification 7 carries pause in its first slot while recording, and resume in that slot
        // while paused.
        press(note(7), 0, RecService.ACT_PAUSE);
        assertEquals("paused", RecorderTest.phase());
        press(note(7), 0, RecService.ACT_RESUME);
        assertEquals("recording", RecorderTest.phase());
        // ACT_READY during a recording leaves the phase as it is.
        sc.withIntent(new Intent(RecService.ACT_READY)).startCommand(0, 9);
        assertEquals("recording", RecorderTest.phase());
        // The second button stops the recording; saving ends on other threads, hence the wait for
        // idle.
        press(note(7), 1, RecService.ACT_STOP);
        Host.until(() -> RecorderTest.phase().equals("idle"), 15_000);
        // Notification 8 is posted after saving and opens the saved video's MediaStore content
        // URI.
        Notification saved = note(8);
        assertTrue(shadowOf(saved.contentIntent).getSavedIntent().getData().toString()
                .startsWith("content://media/external/video/media/"));

        // Idle with the bubble on: the ready notification's Record opens consent, Hide quits.
        Notification ready = note(7);
        // With overlays allowed and the service idle, notification 7 now holds Record, whose
        // intent targets ConsentActivity directly rather than an action.
        assertEquals(ConsentActivity.class.getName(), shadowOf(ready.actions[0].actionIntent)
                .getSavedIntent().getComponent().getClassName());
        press(ready, 1, RecService.ACT_QUIT);
        // Hide sends ACT_QUIT, and the service stops itself.
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void stopAsTheRecorderStartsStopsThatRecorder() throws Exception {
        RecService.appVisible = false;
        sc = RecorderTest.counting("none");
        // Moving the looper clock 1.2 s lets the countdown of 1 end so the control thread can
        // start the recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The control thread starts the recorder and queues its result to main; the stop comes first.
        long end = System.currentTimeMillis() + 10_000;
        // The loop sleeps without running the main looper, so the result the control thread posted
        // stays queued.
        while (ReflectionHelpers.getField(sc.get(), "rec") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Recorder started = ReflectionHelpers.getField(sc.get(), "rec");
        // The recorder gets a short real-time head start before the stop.
        Thread.sleep(200);
        sc.get().stop();
        // stop returns to idle at once, before the queued start result is ever run.
        assertEquals("idle", RecorderTest.phase());
        // The started recorder's drain thread has to end, which shows the stop reached the
        // recorder that was just starting.
        Host.until(() -> !ReflectionHelpers.<Thread>getField(started, "drain").isAlive(), 10_000);
    }

    private void stopsOn(Runnable trigger, String error) throws Exception {
        // Each call starts a fresh recording, runs one trigger, waits for idle and checks the
        // error left in the state, where null means none.
        sc = RecorderTest.recording("none");
        trigger.run();
        Host.until(() -> RecorderTest.phase().equals("idle"), 15_000);
        assertEquals(error, RecService.state().optString("error", null));
        // Destroying here lets the next call build a new service.
        sc.destroy();
    }

    @Test
    public void recordingStopsOnLockShakeLowStorageAndCaptureEnd() throws Exception {
        RecService.appVisible = false;
        // Shake stopping is switched on, and an accelerometer is added to the shadow SensorManager
        // so the service has one to listen to.
        Prefs.set(RuntimeEnvironment.getApplication(), "shake", "true");
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);

        // The screen turning off ends the recording with no error.
        stopsOn(() -> sc.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)), null);
        stopsOn(() -> {
            // Two jolts of 30 m/s² along x, 400 ms apart in real time, count as a shake.
            SensorEvent jolt = SensorEventBuilder.newBuilder(accel, new float[]{30, 0, 0}).build();
            shadowOf(sm).sendSensorEventToListeners(jolt);
            try { Thread.sleep(400); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(sm).sendSensorEventToListeners(jolt);
        }, null);
        // Ending the MediaProjection by hand stops the recording with no error.
        stopsOn(() -> ReflectionHelpers.<MediaProjection>getField(sc.get(), "projection").stop(), null);
        // Re-registering the folder with 100,000 blocks, of which only 1000 are free, is the one
        // trigger here that leaves an error: the err_storage string.
        stopsOn(() -> ShadowStatFs.registerStats(sc.get().getExternalFilesDir(null), 100_000, 1000, 1000),
                RuntimeEnvironment.getApplication().getString(R.string.err_storage));
    }
}
