/*
 * Transparent activity that collects consent before recording: the microphone first, when the
 * audio setting is not "none", then screen capture. A successful capture result is forwarded with
 * the START action to RecService as a foreground service, and the activity then finishes with no
 * animation. A recreated instance only restores its flag and asks nothing again.
 */
package com.seldetec.rec;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A tiny see-through trampoline. It asks for the microphone first (unless
 * audio is off), then for screen capture, and hands the answer straight to
 * the recording service.
 */
public class ConsentActivity extends Activity {

    /**
     * Request codes that keep the permission callback apart from the capture result.
     */
    private static final int ASK_MIC = 2, ASK_SCREEN = 1;
    private boolean asked;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // On recreation the pending dialog's result still arrives here, so no prompt is repeated.
        if (b != null) {
            asked = b.getBoolean("asked");
            return;
        }
        RecService s = RecService.instance;
        // Recording or counting down already, so nothing needs asking.
        if (s != null && s.phase() != RecService.Phase.IDLE) {
            finish();
            return;
        }
        if (!"none".equals(Prefs.str(this, "audio"))
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                   != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, ASK_MIC);
        } else {
            askScreen();
        }
    }

    @Override protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putBoolean("asked", asked);
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        if (code != ASK_MIC) return;
        // A denied microphone only warns; capture is still requested.
        if (r.length == 0 || r[0] != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(this, R.string.no_mic_toast, Toast.LENGTH_LONG).show();
        askScreen();
    }

    private void askScreen() {
        asked = true;
        MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
        Intent i;
        // Android 14+: capture the whole default display unless picking an app is enabled.
        if (Build.VERSION.SDK_INT >= 34 && !Prefs.bool(this, "pickApp")) {
            i = mpm.createScreenCaptureIntent(
                    MediaProjectionConfig.createConfigForDefaultDisplay());
        } else {
            i = mpm.createScreenCaptureIntent();
        }
        try {
            startActivityForResult(i, ASK_SCREEN);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.err_consent, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req != ASK_SCREEN) return;
        // Cancelled or denied capture closes quietly without starting anything.
        if (res != RESULT_OK || data == null) {
            finish();
            return;
        }
        Intent svc = new Intent(this, RecService.class)
                .setAction(RecService.ACT_START)
                .putExtra(RecService.EX_CODE, res)
                .putExtra(RecService.EX_DATA, data);
        startForegroundService(svc);
        // Finishing is delayed 500 ms after handing off to the service.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 500);
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
