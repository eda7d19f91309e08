/*
 * The remotes outside the app: the floating bubble, the quick-settings tile, and the consent
 * screen they open.
 */
package com.seldetec.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test that starts the service; end destroys the service through this controller
     * while RecService.instance is set.
     */
    private ServiceController<RecService> sc;

    @After
    public void end() {
        if (RecService.instance != null) sc.destroy();
    }

    private static void touch(View v, int action, float x, float y) {
        // Both event times are 0, so the view sees no time pass between events unless the looper
        // clock is moved.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View v) {
        // A down and an up at the same point with no clock move read as a tap, not a drag or a
        // long press.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
    }

    @Test
    public void bubbleStartsStopsSnapsAndQuits() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // With the app not visible, the bubble is shown as soon as ACT_READY arrives; in
        // BridgeTest a resumed activity keeps it hidden.
        RecService.appVisible = false;
        sc = Robolectric.buildService(RecService.class, new Intent(RecService.ACT_READY))
                .create().startCommand(0, 1);
        View lamp = Host.bubble(sc.get());
        // Tapping the bubble while idle opens ConsentActivity to ask for capture.
        tap(lamp);
        assertEquals(ConsentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Dragging from (300, 500) to (100, 600) and letting go snaps the bubble to the left edge:
        // bubbleX is stored as 6 dp in pixels at this density, and bubbleY is stored too, whatever
        // its value.
        touch(lamp, MotionEvent.ACTION_DOWN, 300, 500);
        touch(lamp, MotionEvent.ACTION_MOVE, 100, 600);
        touch(lamp, MotionEvent.ACTION_UP, 100, 600);
        assertEquals(Math.round(6 * app.getResources().getDisplayMetrics().density),
                Prefs.sp(app).getInt("bubbleX", -1));
        assertNotEquals(-1, Prefs.sp(app).getInt("bubbleY", -1));

        touch(lamp, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding past the long-press timeout on the looper clock sends ACT_QUIT; that intent is
        // only recorded, so the service keeps running for the rest of the test.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        assertEquals(RecService.ACT_QUIT, shadowOf(app).getNextStartedService().getAction());
        // Lifting the finger after the quit is no tap: nothing starts a recording.
        touch(lamp, MotionEvent.ACTION_UP, 10, 10);
        assertNull(shadowOf(app).getNextStartedActivity());

        Prefs.set(app, "countdown", "5");
        // With a countdown of 5, the session is still counting when the bubble is tapped.
        sc.withIntent(new Intent(RecService.ACT_START).putExtra(RecService.EX_CODE, Activity.RESULT_OK)
                .putExtra(RecService.EX_DATA, new Intent())).startCommand(0, 2);
        assertEquals("countdown", RecorderTest.phase());
        // A tap during the countdown cancels the session, and the phase goes straight back to
        // idle.
        tap(Host.bubble(sc.get()));
        assertEquals("idle", RecorderTest.phase());
    }

    @Test
    public void tileOpensConsentWhenIdleAndStopsARecording() throws Exception {
        // The tile service is built and created by hand; onStartListening makes it show the
        // current phase.
        RecTile tile = Robolectric.buildService(RecTile.class).create().get();
        tile.onStartListening();
        // Idle shows as inactive, and a click then opens ConsentActivity.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(ConsentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        sc = RecorderTest.recording("none");
        // The tile turns active without another onStartListening, so it follows the service's
        // phase while listening.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // A click during a recording sends ACT_STOP, which Robolectric only records, so the test
        // delivers it to the service itself.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(RecService.ACT_STOP, stop.getAction());
        sc.withIntent(stop).startCommand(0, 2);
        Host.until(() -> RecorderTest.phase().equals("idle"), 15_000);
        // Once saving ends, the tile is inactive again.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onStopListening();
    }

    @Test
    public void consentAsksMicThenCaptureAndHandsTheGrantOn() {
        ActivityController<ConsentActivity> ac = Robolectric.buildActivity(ConsentActivity.class).setup();
        // With the default audio setting, the microphone permission is asked first.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(ac.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Capture is not asked before the microphone's answer.
        assertEquals(2, shadowOf(ac.get()).getNextStartedActivityForResult().requestCode);
        // The permission dialog itself was started for result under code 2; nothing else is
        // queued, so capture waits for the answer.
        assertNull(shadowOf(ac.get()).getNextStartedActivityForResult());
        // A denied answer (-1) still goes on to the capture request, so recording can go ahead
        // without the microphone.
        ac.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{-1});
        ShadowActivity.IntentForResult capture = shadowOf(ac.get()).getNextStartedActivityForResult();
        assertEquals(1, capture.requestCode);
        // Cancelling capture finishes the activity and starts no service.
        shadowOf(ac.get()).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ac.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // With audio off, no microphone request is made, so the first request for a result is
        // capture itself.
        Prefs.set(app, "audio", "none");
        ac = Robolectric.buildActivity(ConsentActivity.class).setup();
        Intent ask = shadowOf(ac.get()).getNextStartedActivityForResult().intent;
        Intent grant = new Intent().putExtra("token", 1);
        // The grant travels on: ACT_START carries RESULT_OK as EX_CODE and the grant intent, token
        // included, as EX_DATA.
        shadowOf(ac.get()).receiveResult(ask, Activity.RESULT_OK, grant);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecService.ACT_START, start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra(RecService.EX_CODE, 0));
        assertEquals(1, start.<Intent>getParcelableExtra(RecService.EX_DATA).getIntExtra("token", 0));
        // The activity finishes only after the looper clock moves on, so the check first moves it
        // 600 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(ac.get().isFinishing());
    }
}
