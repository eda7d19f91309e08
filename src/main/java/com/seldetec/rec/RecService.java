/*
 * Runs screen recording as a foreground service that moves through IDLE, COUNTDOWN, RECORDING or
 * PAUSED, SAVING and back to IDLE, driven by action intents, notification buttons, the bubble and
 * several stop triggers. All phase changes happen on the main handler. Creating, starting, pausing
 * and stopping the Recorder are posted to a separate control thread, and each result is posted
 * back to main before the phase changes again. Every change is followed by publish(), which
 * rebuilds a JSON snapshot, stores it in the static last field and pushes it to the listeners and
 * the bubble. Between sessions goIdle() either keeps a ready notification in the foreground for
 * the bubble or takes the service out of the foreground and stops it.
 */
package com.seldetec.rec;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The recorder as a foreground service.
 *
 * The service owns the MediaProjection, the Recorder and the recording lifecycle (countdown,
 * pause/resume, shake-stop, lock-stop, low-storage stop, ready notification and bubble). It is
 * driven by intents (start/stop/pause/resume/ready/quit) and publishes its state as one JSON
 * object to listeners and the bubble.
 *
 * State published: { phase, count, elapsedMs, bytes, fps, part, plan,
 *                    audio{internal, mic, levelInternal, levelMic, quietSec, problem, mode},
 *                    free, saved[], error }.
 */
public class RecService extends Service {

    private static final String TAG = "SSRec";

    /**
     * The action strings are dispatched in onStartCommand; the notification buttons send PAUSE,
     * RESUME, STOP and QUIT back to this service as PendingIntents.
     */
    static final String ACT_START = "com.seldetec.rec.START";
    static final String ACT_STOP = "com.seldetec.rec.STOP";
    static final String ACT_PAUSE = "com.seldetec.rec.PAUSE";
    static final String ACT_RESUME = "com.seldetec.rec.RESUME";
    static final String ACT_READY = "com.seldetec.rec.READY";
    static final String ACT_QUIT = "com.seldetec.rec.QUIT";
    /**
     * These extras are read only for ACT_START: the consent result code, which defaults to 0, and
     * the consent data Intent; a missing data Intent makes begin() return to idle.
     */
    static final String EX_CODE = "code";
    static final String EX_DATA = "data";

    /**
     * Below this much free space the recording stops with a storage error. Checked in the tick.
     */
    private static final long MIN_FREE = 400L * 1024 * 1024;

    /**
     * A stop or a failure during COUNTDOWN goes straight back to IDLE; otherwise the path is
     * RECORDING, optionally PAUSED and back, then SAVING, then IDLE.
     */
    enum Phase { IDLE, COUNTDOWN, RECORDING, PAUSED, SAVING }

    /** Consumers of the published JSON state. */
    interface Listener { void on(JSONObject state); }
    /**
     * A copy-on-write list lets publish() iterate while listeners are added or removed from other
     * threads, without a ConcurrentModificationException.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Duplicates are ignored, by equals, and the new listener gets the current snapshot at once,
     * so it does not wait for the next publish().
     */
    static void listen(Listener listener) { if (!LISTENERS.contains(listener)) LISTENERS.add(listener); listener.on(last); }
    static void unlisten(Listener listener) { LISTENERS.remove(listener); }

    /** The current state object. */
    private static volatile JSONObject last = idleState();
    /**
     * publish() builds each snapshot completely before assigning it, and then replaces it whole,
     * so a reader on any thread gets one consistent state.
     */
    static JSONObject state() { return last; }
    /**
     * Set in onCreate and cleared in onDestroy; appShown() uses it to reach the running service,
     * if any.
     */
    static volatile RecService instance;

    // ---- foreground policy ------------------------------------------------------------------

    private static final int NOTE_ID = 7;
    private static final int NOTE_SAVED = 8;
    /**
     * True after any successful startForeground; updateNote() posts nothing while it is false.
     */
    private boolean foreground;
    private boolean readyMode;

    // ---- capture state ----------------------------------------------------------------------

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Recorder construction, start, pause, resume and stop run on this thread, so that work stays
     * off the main thread. Phase and the other session fields are changed on main.
     */
    private HandlerThread controlThread;
    private Handler control;            // recorder start/stop/pause/resume run here
    /**
     * Volatile, so threads other than main, such as callers of phase(), see the latest value.
     */
    private volatile Phase phase = Phase.IDLE;
    private MediaProjection projection;
    /**
     * Assigned on the control thread once start succeeds and cleared on main. Volatile, so
     * publish() and the notification code on main see the assignment.
     */
    private volatile Recorder rec;
    /**
     * Seconds left in the countdown; decremented once a second by countdownTick() and published as
     * "count".
     */
    private int count;
    /**
     * Stays -1 until the first check and whenever the size cannot be read; publish() leaves "free"
     * out while it is negative. It keeps its last measured value after a session ends.
     */
    private long free = -1;
    /**
     * Time of the last StatFs query, which limits storage checks in the tick to one every 2
     * seconds or so.
     */
    private long lastFreeCheck;
    /**
     * Cleared only in begin(). It is set by fail(), by the low-storage stop and by savedNote(),
     * and it stays in the published state until the next start.
     */
    private String error;
    /**
     * Segments returned by the last stop, published as "saved" until the next begin() clears them.
     */
    private List<Recorder.Saved> saved;
    private Bubble bubble;

    /**
     * screenOff and shake are non-null only while registered; watch() checks for null to avoid
     * registering twice, and unwatch() clears them.
     */
    private BroadcastReceiver screenOff;
    private SensorEventListener shake;

    // ------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        // The channels are created before anything can post a notification, and the first
        // publish() pushes the idle state to any listeners already attached.
        super.onCreate();
        instance = this;
        controlThread = new HandlerThread("rec-control", Process.THREAD_PRIORITY_DISPLAY);
        controlThread.start();
        control = new Handler(controlThread.getLooper());
        channels();
        publish();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as READY. String.valueOf turns a null action into "null", which
        // falls through to the default branch.
        String action = intent == null ? ACT_READY : String.valueOf(intent.getAction());
        switch (action) {
            case ACT_START:
                // The intent is non-null here, because a null intent was mapped to ACT_READY
                // above.
                begin(intent.getIntExtra(EX_CODE, 0), intent.getParcelableExtra(EX_DATA));
                break;
            case ACT_STOP:
                stop();
                break;
            case ACT_PAUSE:
                pause();
                break;
            case ACT_RESUME:
                resume();
                break;
            case ACT_QUIT:
                // Turn the floating bubble off.
                Prefs.set(this, "bubble", "false");
                // When idle, goIdle() re-checks bubbleWanted(), which is now false, so the service
                // leaves the foreground and stops. During a session only the bubble is hidden and
                // the recording continues.
                if (phase == Phase.IDLE) goIdle(); else refreshBubble();
                break;
            case ACT_READY:
            default:
                // READY is ignored during a session, so it cannot disturb a countdown or a
                // recording.
                if (phase == Phase.IDLE) goIdle();
                break;
        }
        // The system does not restart the service after killing it, so the consent data is never
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the recorder directly on this thread rather than by posting to control, because
        // the control thread is told to quit a few lines below. Exceptions are swallowed so the
        // rest of the teardown still runs.
        if (phase == Phase.RECORDING || phase == Phase.PAUSED) {
            if (rec != null) try { rec.stop(); } catch (RuntimeException ignored) { }
        }
        releaseProjection();
        if (bubble != null) bubble.hide();
        unwatch();
        controlThread.quitSafely();
        instance = null;
        // instance is cleared first, so appShown() no longer reaches this service; the final
        // publish tells listeners it is idle.
        phase = Phase.IDLE;
        publish();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ==========================================================================================
    // commands
    // ==========================================================================================

    private void begin(int resultCode, Intent data) {
        // Any start while a session exists is ignored, so a second consent result cannot begin a
        // parallel recording.
        if (phase != Phase.IDLE) return;
        // Without consent data there is nothing to capture, so the service falls back to the ready
        // or stopped state.
        if (data == null) { goIdle(); return; }
        // Clears the previous session's result so the published state does not carry it into the
        // new one.
        error = null; saved = null;

        // Go foreground with the microphone type only while the audio permission is held;
        // if that is refused, retry with the media projection type alone.
        boolean mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // The same "starting" notification is used for both foreground attempts.
        Notification note = note(getString(R.string.starting), null, false);
        // The microphone type is added only on API 30 and above and only with the audio
        // permission. For example, API 33 with the permission gives MEDIA_PROJECTION | MICROPHONE;
        // API 29, or no permission, gives MEDIA_PROJECTION alone.
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                | (Build.VERSION.SDK_INT >= 30 && mic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
        try {
            startForeground(NOTE_ID, note, types);
        } catch (RuntimeException e) {
            Log.w(TAG, "no microphone service type: " + e);
            try {
                // The second attempt uses the media projection type alone; if this also throws,
                // the session fails with the consent error.
                startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } catch (RuntimeException second) {
                Log.w(TAG, "no capture service type: " + second);
                fail(getString(R.string.err_consent));
                return;
            }
        }
        // Set only after one of the startForeground calls has succeeded.
        foreground = true; readyMode = false;

        try {
            MediaProjectionManager mpm =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // The projection is obtained only after the service is in the foreground with the
            // media projection type, which the platform requires. An exception and a null result
            // both end in fail().
            projection = mpm.getMediaProjection(resultCode, data);
        } catch (RuntimeException e) {
            projection = null;
            Log.w(TAG, "projection: " + e);
        }
        if (projection == null) { fail(getString(R.string.err_consent)); return; }
        // If the system or the user ends capture, any countdown or recording stops through the
        // normal stop path. stop() and fail() change the phase to SAVING or IDLE before calling
        // mp.stop(), so this callback then does nothing.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                main.post(() -> { if (phase == Phase.COUNTDOWN || phase == Phase.RECORDING
                        || phase == Phase.PAUSED) stop(); });
            }
        }, main);

        // Countdown length comes from the preferences, default 3, with negative values raised to
        // 0. A value of 0 still waits the short delay in countdownTick() before capture starts.
        count = Math.max(0, Prefs.num(this, "countdown", 3));
        Log.i(TAG, "capture granted · android " + Build.VERSION.SDK_INT + " "
                + Build.MANUFACTURER + " " + Build.MODEL
                + " · mic permission " + mic + " · prefs " + Prefs.json(this));
        // The phase must be COUNTDOWN before the first countdownTick(), which returns at once in
        // any other phase.
        phase = Phase.COUNTDOWN;
        refreshBubble();
        countdownTick();
    }

    private void countdownTick() {
        // The chain ends by itself when stop() or fail() leaves COUNTDOWN. Example with count 3:
        // the published counts are 3, 2, 1 and 0, one second apart, and startRecorder runs 120 ms
        // after 0 (450 ms if the app is visible), about 3.1 s after begin.
        if (phase != Phase.COUNTDOWN) return;
        publish();
        updateNote();
        if (count <= 0) {
            // Short extra delay before capture starts; longer while the app is on screen.
            main.postDelayed(this::startRecorder, appVisible ? 450 : 120);
        } else {
            // stop() removes this pending step with removeCallbacksAndMessages(null), so the count
            // stops changing.
            main.postDelayed(() -> { count--; countdownTick(); }, 1000);
        }
    }

    private void startRecorder() {
        // Re-checked because a stop may arrive during the delay before this runs.
        if (phase != Phase.COUNTDOWN) return;
        // Taken into a local so the control-thread lambda works on this session's projection even
        // if the field is cleared meanwhile.
        MediaProjection mp = projection;
        control.post(() -> {
            // The recorder is constructed on the control thread and gets the control handler, so
            // its own work is scheduled on that same thread.
            Recorder next = new Recorder(this, mp, control);
            try {
                next.start();
            } catch (Exception e) {
                Log.w(TAG, "start failed", e);
                // A recorder that fails to start is never stored in rec. fail() runs on main,
                // releases the projection and shows the exception message in the error.
                main.post(() -> fail(getString(R.string.err_start) + " (" + e.getMessage() + ")"));
                return;
            }
            // rec is set before main sees RECORDING, so a publish() during the last moments of
            // COUNTDOWN can already report recorder figures.
            rec = next;
            Probe.Plan plan = next.plan();
            AudioEngine audio = next.audio();
            Log.i(TAG, "recording · " + (plan == null ? "?" : plan.json())
                    + " · audio internal " + (audio != null && audio.hasInternal())
                    + " mic " + (audio != null && audio.hasMic())
                    + " problem " + next.audioProblem);
            main.post(() -> {
                // If a stop came in while the recorder was starting, the new recorder is stopped
                // on control, unless stop() already took it, and its result is discarded.
                if (phase != Phase.COUNTDOWN) {
                    if (rec == next) { rec = null; control.post(next::stop); }
                    return;
                }
                phase = Phase.RECORDING;
                // Lock and shake watches are registered only once recording has started, so they
                // never end a countdown.
                watch();
                refreshBubble();
                publish();
                updateNote();
                // The first tick runs 500 ms after recording starts.
                main.postDelayed(tick, 500);
            });
        });
    }

    /**
     * Runs on main every 500 ms while RECORDING or PAUSED. In any other phase it returns without
     * re-posting, which ends the loop; stop() also removes it directly.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (phase != Phase.RECORDING && phase != Phase.PAUSED) return;
            long now = System.currentTimeMillis();
            // With 500 ms ticks and a strict greater-than test, a check at time t is followed by
            // the next at about t + 2500 ms, because t + 2000 does not pass.
            if (now - lastFreeCheck > 2000) {
                lastFreeCheck = now;
                free = freeBytes();
                // An unknown size (-1) never stops the recording. Free space of, say, 350 MB is
                // below the 400 MB limit, so the recording stops and the storage error is kept and
                // shown in the saved notification.
                if (free >= 0 && free < MIN_FREE) {
                    error = getString(R.string.err_storage);
                    stop();
                    return;
                }
            }
            publish();
            if (bubble != null) bubble.update(last);
            main.postDelayed(this, 500);
        }
    };

    /**
     * The phase changes at once so the notification and the bubble update immediately; the
     * recorder itself pauses later on the control thread. rec::pause binds the current recorder
     * when the line runs, and the null check above keeps it from being null.
     */
    void pause() {
        if (phase != Phase.RECORDING || rec == null) return;
        phase = Phase.PAUSED;
        control.post(rec::pause);
        publish(); updateNote(); refreshBubble();
    }

    void resume() {
        if (phase != Phase.PAUSED || rec == null) return;
        phase = Phase.RECORDING;
        control.post(rec::resume);
        publish(); updateNote(); refreshBubble();
    }

    /**
     * Any phase other than PAUSED goes to pause(), which ignores everything except RECORDING.
     */
    void togglePause() {
        if (phase == Phase.PAUSED) resume(); else pause();
    }

    Phase phase() { return phase; }

    /**
     * Calls in IDLE or SAVING do nothing, so the shake, lock, projection and notification triggers
     * may all fire without harm to the session.
     */
    void stop() {
        if (phase == Phase.COUNTDOWN) { // countdown interrupted: nothing exists to finalize
            phase = Phase.IDLE;
            // Removes every pending main-thread step: the next countdown step, the delayed
            // startRecorder and the tick.
            main.removeCallbacksAndMessages(null);
            // That can include the result of a recorder the control thread has just started,
            // which is then stopped there.
            Recorder started = rec;
            if (started != null) { rec = null; control.post(started::stop); }
            releaseProjection();
            goIdle();
            return;
        }
        if (phase != Phase.RECORDING && phase != Phase.PAUSED) return;
        // Moving to SAVING first makes repeated stop calls, and the projection callback, do
        // nothing while saving.
        phase = Phase.SAVING;
        main.removeCallbacks(tick);
        unwatch();
        publish(); updateNote(); refreshBubble();
        // The recorder is captured here, because rec is cleared later on main, after the control
        // thread has finished stopping it.
        Recorder stopping = rec;
        control.post(() -> {
            List<Recorder.Saved> result = stopping == null ? null : stopping.stop();
            if (result != null) for (Recorder.Saved seg : result)
                Log.i(TAG, "saved " + seg.json());
            main.post(() -> {
                // The projection is released only after the recorder's stop has returned on the
                // control thread.
                rec = null;
                releaseProjection();
                saved = result;
                phase = Phase.IDLE;
                // savedNote() runs before goIdle(), so an empty-result error it sets is included
                // in goIdle()'s publish.
                savedNote(result);
                goIdle();
            });
        });
    }

    /**
     * Any projection is released and the error is kept for goIdle() to publish; no recorder result
     * is saved.
     */
    private void fail(String reason) {
        Log.w(TAG, "failed: " + reason);
        error = reason;
        phase = Phase.IDLE;
        rec = null;
        releaseProjection();
        goIdle();
    }

    /**
     * The field is cleared before mp.stop(), so the onStop callback and any re-entry see no
     * projection; exceptions from stop are ignored.
     */
    private void releaseProjection() {
        MediaProjection mp = projection;
        projection = null;
        if (mp != null) try { mp.stop(); } catch (RuntimeException ignored) { }
    }

    // ==========================================================================================
    // idle: ready notification and bubble
    // ==========================================================================================

    private void goIdle() {
        // Listeners see the idle state before the foreground and bubble changes below.
        publish();
        boolean bubbleWanted = bubbleWanted();
        // Stay in the foreground with the ready notification; if that is refused or no bubble
        // is wanted, leave the foreground and stop the service.
        try {
            // The ready notification replaces the live one under the same NOTE_ID. API 34 and
            // above need an explicit special-use foreground type.
            Notification ready = readyNote();
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTE_ID, ready, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTE_ID, ready);
            }
            foreground = true; readyMode = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "ready mode refused: " + e);
            // If the ready notification is refused, the bubble is dropped, so the branch below
            // stops the service.
            bubbleWanted = false;
        }
        refreshBubble();
        // The ready notification stays only while the bubble is enabled and overlay permission is
        // held; otherwise the service removes its notification and stops itself.
        if (!bubbleWanted) {
            if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false; readyMode = false;
            stopSelf();
        }
        // Asks the quick settings tile to refresh its state after each return to idle.
        TileService.requestListeningState(this, new ComponentName(this, RecTile.class));
    }

    private boolean bubbleWanted() {
        // Both conditions are needed: the user's bubble preference and the overlay permission.
        return Prefs.bool(this, "bubble") && Settings.canDrawOverlays(this);
    }

    /**
     * Shows the bubble when it is wanted, the app is not visible and, during an active
     * recording, it is not set to hide; otherwise hides it.
     */
    void refreshBubble() {
        // The bubbleHide preference applies only in the session phases. Example with bubble and
        // bubbleHide on and the app in the background: it is hidden while RECORDING and shown
        // while IDLE.
        boolean behindApp = phase == Phase.RECORDING || phase == Phase.PAUSED
                || phase == Phase.SAVING;
        boolean show = bubbleWanted() && !appVisible
                && (!behindApp || !Prefs.bool(this, "bubbleHide"));
        if (show) {
            // Created on first use and reused afterwards; hiding keeps the instance.
            if (bubble == null) bubble = new Bubble(this);
            bubble.show();
            bubble.update(last);
        } else if (bubble != null) {
            bubble.hide();
        }
    }

    /** The app reports whether it is visible. */
    static volatile boolean appVisible;
    static void appShown(Context ctx, boolean visible) {
        appVisible = visible;
        RecService svc = instance;
        // Read once into a local because onDestroy may clear instance at the same time.
        if (svc != null) svc.refreshBubble();
    }

    /**
     * Requests a recording when idle by opening ConsentActivity.
     */
    void requestStart() {
        // Starts consent only from IDLE. NEW_TASK is needed to start an activity from a service
        // context; failures are only logged.
        if (phase != Phase.IDLE) return;
        Intent consent = new Intent(this, ConsentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            startActivity(consent);
        } catch (RuntimeException e) {
            Log.w(TAG, "consent screen: " + e);
        }
    }

    // ==========================================================================================
    // watches: lock, shake, storage (storage lives in the tick)
    // ==========================================================================================

    private void watch() {
        // Preferences are read when recording starts, so a change during a recording applies only
        // to the next one. Screen-off broadcasts reach only receivers registered at runtime, as
        // this one is.
        if (Prefs.bool(this, "stopOnLock") && screenOff == null) {
            screenOff = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) { stop(); }
            };
            registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        if (Prefs.bool(this, "shake") && shake == null) {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor accel = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accel != null) {
                shake = new SensorEventListener() {
                    private long firstJolt;
                    @Override public void onSensorChanged(SensorEvent e) {
                        // Magnitude of the acceleration vector in units of g; a device at rest
                        // reads about 1.
                        float g = (float) Math.sqrt(e.values[0] * e.values[0]
                                + e.values[1] * e.values[1] + e.values[2] * e.values[2])
                                / SensorManager.GRAVITY_EARTH;
                        // Readings below 2.6 g are ignored.
                        if (g < 2.6f) return;
                        long now = System.currentTimeMillis();
                        // Require a quick double jolt so a single pocket bump can't stop you.
                        if (now - firstJolt > 250 && now - firstJolt < 900) {
                            firstJolt = 0;
                            // The stop is posted to main like every other phase change, and
                            // firstJolt is reset so the next jolt starts a new pair.
                            main.post(RecService.this::stop);
                        } else if (now - firstJolt >= 900) {
                            firstJolt = now;
                        }
                    }
                    @Override public void onAccuracyChanged(Sensor s, int a) { }
                };
                // Samples at the SENSOR_DELAY_UI rate.
                sm.registerListener(shake, accel, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Unregistering can throw if the receiver is already gone; that is ignored, and both fields
     * are cleared so watch() can register again.
     */
    private void unwatch() {
        if (screenOff != null) {
            try { unregisterReceiver(screenOff); } catch (RuntimeException ignored) { }
            screenOff = null;
        }
        if (shake != null) {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sm != null) sm.unregisterListener(shake);
            shake = null;
        }
    }

    /**
     * Available bytes on the volume that holds the app-specific external files directory. It
     * returns -1 when the directory or the statistics cannot be read, which the tick treats as
     * unknown.
     */
    long freeBytes() {
        try {
            File dir = getExternalFilesDir(null);
            if (dir == null) return -1;
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (RuntimeException e) { return -1; }
    }

    // ==========================================================================================
    // publish: state → listeners / bubble
    // ==========================================================================================

    private void publish() {
        // A new object is built on every call instead of changing last, so a snapshot a listener
        // already holds never changes.
        JSONObject out = new JSONObject();
        try {
            out.put("phase", phase.name().toLowerCase(Locale.ROOT));
            out.put("count", count);
            Recorder r = rec;
            if (r != null) {
                // The elapsed time comes from the recorder's timeline at the current clock and is
                // converted from microseconds to milliseconds; for example 83,456,789 µs gives
                // 83,456 ms.
                out.put("elapsedMs", r.timeline.elapsedUs(Timeline.nowUs()) / 1000);
                out.put("bytes", r.bytes());
                out.put("fps", r.fps());
                out.put("part", r.part());
                Probe.Plan plan = r.plan();
                if (plan != null) out.put("plan", plan.json());
                AudioEngine audio = r.audio();
                JSONObject a = new JSONObject();
                a.put("internal", audio != null && audio.hasInternal());
                a.put("mic", audio != null && audio.hasMic());
                a.put("levelInternal", audio == null ? -1.0 : audio.internalPeak());
                a.put("levelMic", audio == null ? -1.0 : audio.micPeak());
                a.put("quietSec", audio == null ? 0L : audio.internalQuietSec());
                // JSONObject.NULL keeps the "problem" key present with an explicit null when there
                // is no audio problem.
                a.put("problem", r.audioProblem == null ? JSONObject.NULL : r.audioProblem);
                a.put("mode", Prefs.str(this, "audio"));
                out.put("audio", a);
            }
            if (free >= 0) out.put("free", free);
            if (saved != null) out.put("saved", Recorder.json(saved));
            if (error != null) out.put("error", error);
        } catch (Exception ignored) { }
        last = out;
        // Listeners run on the thread that calls publish(), which is main for every phase change.
        for (Listener l : LISTENERS) l.on(out);
        if (bubble != null) bubble.update(out);
    }

    /**
     * The initial snapshot before any publish() has run: only the phase, "idle".
     */
    static JSONObject idleState() {
        JSONObject out = new JSONObject();
        try { out.put("phase", "idle"); } catch (Exception ignored) { }
        return out;
    }

    // ==========================================================================================
    // notifications: live controls, ready entry, saved result
    // ==========================================================================================

    private void channels() {
        // Three channels: live recording at low importance, ready at minimum importance, and saved
        // results at default importance with the sound removed.
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel rec = new NotificationChannel("rec", getString(R.string.ch_rec),
                NotificationManager.IMPORTANCE_LOW);
        rec.setShowBadge(false);
        NotificationChannel ready = new NotificationChannel("ready", getString(R.string.ch_ready),
                NotificationManager.IMPORTANCE_MIN);
        ready.setShowBadge(false);
        NotificationChannel done = new NotificationChannel("saved", getString(R.string.ch_saved),
                NotificationManager.IMPORTANCE_DEFAULT);
        done.setSound(null, null);
        nm.createNotificationChannel(rec);
        nm.createNotificationChannel(ready);
        nm.createNotificationChannel(done);
    }

    /**
     * PendingIntent that delivers the given action back to onStartCommand; pause and resume share
     * request code 2 but differ by action.
     */
    private PendingIntent self(String action, int req) {
        Intent i = new Intent(this, RecService.class).setAction(action);
        return PendingIntent.getService(this, req, i, PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens MainActivity, reusing the top instance if it is already shown.
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the ongoing status notification for the countdown and saving phases; with live set
     * and a recorder present it adds a chronometer based on the recorder's elapsed time.
     */
    private Notification note(String title, String text, boolean live) {
        Notification.Builder b = new Notification.Builder(this, "rec")
                .setSmallIcon(R.drawable.ic_note)
                .setColor(0xFFC9302C)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(openApp());
        if (text != null) b.setContentText(text);
        if (live && rec != null) {
            long elapsed = rec.timeline.elapsedUs(Timeline.nowUs()) / 1000;
            b.setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis() - elapsed)
                    .setShowWhen(true);
        }
        // On API 31 and above the notification is shown at once, without the platform's delay for
        // foreground notifications.
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    /**
     * Re-posts the notification under NOTE_ID for the current phase. IDLE posts nothing, because
     * goIdle() handles that notification.
     */
    private void updateNote() {
        if (!foreground) return;
        String format = null;
        Probe.Plan plan = rec == null ? null : rec.plan();
        // Example text: "1920×1080 · 60 fps"; there is no text until the recorder has a plan.
        if (plan != null) format = plan.w + "×" + plan.h + " · " + plan.fps + " fps";
        Notification out;
        switch (phase) {
            case RECORDING:
                // The chronometer base is now minus the elapsed time, so after 90 s recorded it
                // shows 1:30 and keeps counting.
                out = withActions(new Notification.Builder(this, "rec"), true)
                        .setContentTitle(getString(R.string.recording))
                        .setContentText(format)
                        .setUsesChronometer(true)
                        .setShowWhen(true)
                        .setWhen(System.currentTimeMillis()
                                - (rec != null ? rec.timeline.elapsedUs(Timeline.nowUs()) / 1000 : 0))
                        .build();
                break;
            case PAUSED:
                // While paused there is no chronometer; a fixed clock() text shows the elapsed
                // time at the moment of pausing.
                out = withActions(new Notification.Builder(this, "rec"), false)
                        .setContentTitle(getString(R.string.paused))
                        .setContentText(clock(rec == null ? 0
                                : rec.timeline.elapsedUs(Timeline.nowUs()) / 1000))
                        .setShowWhen(false)
                        .build();
                break;
            case COUNTDOWN:
                // Counts down while count > 0; at 0 it shows the plain "starting" text.
                out = note(count > 0 ? getString(R.string.starting_in, count)
                        : getString(R.string.starting), null, false);
                break;
            case SAVING:
                out = note(getString(R.string.saving), null, false);
                break;
            default:
                return;
        }
        getSystemService(NotificationManager.class).notify(NOTE_ID, out);
    }

    /**
     * With live true the first button pauses; with false it resumes. Stop is always the second
     * button.
     */
    private Notification.Builder withActions(Notification.Builder b, boolean live) {
        b.setSmallIcon(R.drawable.ic_note)
                .setColor(0xFFC9302C)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(openApp())
                .addAction(new Notification.Action.Builder(null,
                        getString(live ? R.string.pause : R.string.resume),
                        self(live ? ACT_PAUSE : ACT_RESUME, 2)).build())
                .addAction(new Notification.Action.Builder(null, getString(R.string.stop),
                        self(ACT_STOP, 3)).build());
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b;
    }

    /**
     * The record button opens ConsentActivity (request code 4); the hide button sends ACT_QUIT
     * (request code 5).
     */
    private Notification readyNote() {
        Intent consent = new Intent(this, ConsentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new Notification.Builder(this, "ready")
                .setSmallIcon(R.drawable.ic_note)
                .setColor(0xFFC9A24A)
                .setContentTitle(getString(R.string.ready))
                .setContentText(getString(R.string.ready_text))
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(openApp())
                .addAction(new Notification.Action.Builder(null, getString(R.string.record),
                        PendingIntent.getActivity(this, 4, consent, PendingIntent.FLAG_IMMUTABLE))
                        .build())
                .addAction(new Notification.Action.Builder(null, getString(R.string.hide_lamp),
                        self(ACT_QUIT, 5)).build())
                .build();
    }

    /**
     * Only segments marked ok are counted, and the first of them is the one the open and share
     * actions use.
     */
    private void savedNote(List<Recorder.Saved> segments) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (segments == null) segments = List.of();
        Recorder.Saved first = null;
        long totalBytes = 0;
        long totalMs = 0;
        int parts = 0;
        for (Recorder.Saved s : segments) {
            if (!s.ok) continue;
            if (first == null) first = s;
            totalBytes += s.bytes;
            totalMs += s.durationMs;
            parts++;
        }
        // With no usable segment no notification is posted, and the empty error is set only if no
        // earlier error exists.
        if (first == null) {
            if (error == null) error = getString(R.string.err_empty);
            return;
        }
        // The read grant lets the receiving viewer open the content URI.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(first.uri, "video/mp4")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent share = Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("video/mp4")
                        .putExtra(Intent.EXTRA_STREAM, first.uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Example: two ok parts of 754,000 ms and 1,610,612,736 bytes give "12:34 · 1.50 GB"
        // followed by the parts text.
        String detail = clock(totalMs) + " · " + size(totalBytes)
                + (parts > 1 ? " · " + getString(R.string.parts, parts) : "");
        // An earlier error, such as low storage, is shown before the details.
        if (error != null) detail = error + " " + detail;
        // UPDATE_CURRENT on the open and share PendingIntents replaces the extras of earlier ones
        // with the same request code, so they open this recording.
        Notification.Builder b = new Notification.Builder(this, "saved")
                .setSmallIcon(R.drawable.ic_note)
                .setColor(0xFFC9A24A)
                .setContentTitle(getString(R.string.saved))
                .setContentText(detail)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 6, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(new Notification.Action.Builder(null, getString(R.string.share),
                        PendingIntent.getActivity(this, 7, share,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .build())
                .addAction(new Notification.Action.Builder(null, getString(R.string.all_recordings),
                        openApp()).build());
        try {
            nm.notify(NOTE_SAVED, b.build());
        } catch (RuntimeException ignored) { }
    }

    /**
     * Truncates to whole seconds: 59,999 ms gives "0:59" and 3,723,000 ms gives "1:02:03".
     */
    static String clock(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Uses binary units with a minimum of 1 MB: 524,288 bytes gives "1 MB", 157,286,400 gives "150
     * MB" and 1,073,741,824 gives "1.00 GB".
     */
    static String size(long bytes) {
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
        return String.format(Locale.ROOT, "%.0f MB", Math.max(1, bytes / (1024.0 * 1024)));
    }
}
