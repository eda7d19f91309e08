/*
 * The page's jobs through MainActivity's SS bridge: settings (and the bubble service they start
 * and quit), permissions, and the library in Movies/SS Rec.
 */
package com.seldetec.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * setup() drives the activity through create, start, resume and visible, so the WebView and
     * its SS bridge exist before any test calls them; JUnit builds a new BridgeTest per test, so
     * each test gets its own activity.
     */
    private final ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity app = ac.get();
    private final WebView web = Host.web(app);

    @After
    public void end() {
        // RecService keeps a static instance that outlives the test; onDestroy is called on it
        // directly because the test that started it built it with a local controller.
        if (RecService.instance != null) RecService.instance.onDestroy();
    }

    @Test
    public void settingsAreReadAndWritten() throws Exception {
        // Host.call returns the bridge method's own result; prefs gives a JSON string, and with
        // nothing set res reads "native".
        assertEquals("native", new JSONObject((String) Host.call(web, "prefs")).getString("res"));
        assertTrue((Boolean) Host.call(web, "setPref", "res", "720"));
        // A key the settings do not know is refused with false and is not stored, as the
        // has("nope") check below confirms.
        assertFalse((Boolean) Host.call(web, "setPref", "nope", "1"));
        // A boolean setting accepts "yes" and returns true, yet it reads back as false below, so
        // acceptance says nothing about the value stored.
        assertTrue((Boolean) Host.call(web, "setPref", "shake", "yes"));
        JSONObject prefs = new JSONObject((String) Host.call(web, "prefs"));
        assertEquals("720", prefs.getString("res"));
        assertFalse(prefs.getBoolean("shake"));
        assertFalse(prefs.has("nope"));
    }

    @Test
    public void bubbleSettingStartsAndQuitsTheBubbleService() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Host.call(web, "setPref", "bubble", "true");
        // Robolectric records started services without running them, so the test takes the
        // ACT_READY intent and builds the service from it by hand.
        Intent ready = shadowOf(app).getNextStartedService();
        assertEquals(RecService.ACT_READY, ready.getAction());
        ServiceController<RecService> sc = Robolectric.buildService(RecService.class, ready)
                .create().startCommand(0, 1);
        // While the activity is resumed no bubble view is attached; pausing the activity shows the
        // bubble and resuming hides it again.
        assertNull(Host.bubble(sc.get()));
        ac.pause();
        assertNotNull(Host.bubble(sc.get()));
        ac.resume();
        assertNull(Host.bubble(sc.get()));

        Host.call(web, "setPref", "bubble", "false");
        // Turning the setting off sends ACT_QUIT, and delivering it makes the service stop itself.
        Intent quit = shadowOf(app).getNextStartedService();
        assertEquals(RecService.ACT_QUIT, quit.getAction());
        sc.withIntent(quit).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void permissionsAreShownAndAsked() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only RECORD_AUDIO was granted, so mic is true while overlay and videos stay false.
        JSONObject perms = new JSONObject((String) Host.call(web, "perms"));
        assertTrue(perms.getBoolean("mic"));
        assertFalse(perms.getBoolean("overlay"));
        assertFalse(perms.getBoolean("videos"));

        // Asking for videos requests READ_MEDIA_VIDEO at runtime; the grant is then fed back by
        // hand, and once the looper runs, the activity pushes a script containing "videos":true to
        // the page.
        Host.call(web, "ask", "videos");
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        app.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertTrue(Host.pushed(web).contains("\"videos\":true"));

        // Overlay permission has no runtime dialog, so asking for it opens the system overlay
        // settings screen for this package.
        Host.call(web, "ask", "overlay");
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.seldetec.rec", overlay.getDataString());
    }

    /**
     * Inserts one MediaStore video row under Movies/SS Rec/ with a size of 1000 bytes, and returns
     * its row id, read from the last path segment of the new content URI.
     */
    private static long video(Activity a, String name, long added) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        cv.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/SS Rec/");
        cv.put(MediaStore.Video.Media.DATE_ADDED, added);
        cv.put(MediaStore.Video.Media.SIZE, 1000);
        android.net.Uri u = a.getContentResolver().insert(Library.collection(), cv);
        // The provider stamps the insert time; the test sets its own.
        cv.clear();
        cv.put(MediaStore.Video.Media.DATE_ADDED, added);
        // Setting the owner package to this app is what the library reports as "mine".
        cv.put(MediaStore.Video.Media.OWNER_PACKAGE_NAME, a.getPackageName());
        a.getContentResolver().update(u, cv, null, null);
        return Long.parseLong(u.getLastPathSegment());
    }

    @Test
    public void libraryListsRenamesPlaysSharesAndDeletes() throws Exception {
        // Added times of 1000 and 2000 seconds make fresh the newer row.
        long old = video(app, "old.mp4", 1000);
        long fresh = video(app, "new.mp4", 2000);
        JSONArray lib = new JSONArray((String) Host.call(web, "library"));
        assertEquals(2, lib.length());
        // The list comes newest first, and added is in milliseconds: 2000 seconds reads as
        // 2_000_000.
        assertEquals(fresh, lib.getJSONObject(0).getLong("id"));
        assertEquals(2_000_000, lib.getJSONObject(0).getLong("added"));
        assertTrue(lib.getJSONObject(0).getBoolean("mine"));

        // A name made only of a slash and spaces is refused; "a/b?" is accepted and stored as "a
        // b.mp4", so the slash and question mark do not survive and the .mp4 ending is added.
        assertFalse((Boolean) Host.call(web, "rename", old, " / "));
        assertTrue((Boolean) Host.call(web, "rename", old, "a/b?"));
        lib = new JSONArray((String) Host.call(web, "library"));
        // Renaming leaves the date untouched, so old is still second in the newest-first list.
        assertEquals("a b.mp4", lib.getJSONObject(1).getString("name"));

        Host.call(web, "play", old);
        Intent play = shadowOf(app).getNextStartedActivity();
        // Playing starts an activity whose data is the row's content URI from Library.uri.
        assertEquals(Library.uri(old), play.getData());
        Host.call(web, "share", old);
        Intent share = shadowOf(app).getNextStartedActivity();
        // Sharing wraps the send intent in a chooser; the inner intent carries the same URI as
        // EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Library.uri(old), share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM));

        Host.call(web, "remove", old);
        // Removing tells the page through onLibraryChanged at once, and the list already holds
        // only one row.
        assertTrue(Host.pushed(web).contains("onLibraryChanged"));
        assertEquals(1, new JSONArray((String) Host.call(web, "library")).length());
        // The system's delete confirmation comes back as request 41: the page reloads.
        app.onRequestPermissionsResult(7, new String[0], new int[0]);
        Host.idle();
        // A RESULT_OK answer under Library.ASK_DELETE makes the activity push onLibraryChanged
        // again after the looper runs.
        app.onActivityResult(Library.ASK_DELETE, Activity.RESULT_OK, null);
        Host.idle();
        assertTrue(Host.pushed(web).contains("onLibraryChanged"));
        // Host.get asks the activity's WebViewClient as the WebView would; appending a 9 to
        // fresh's id (id 2 gives thumb/29) names no inserted row, and the thumb route answers 404.
        assertEquals(404, Host.get(web, "https://app.ssrec/thumb/" + fresh + "9").getStatusCode());
    }
}
