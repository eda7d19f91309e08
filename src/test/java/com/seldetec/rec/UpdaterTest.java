/*
 * Self-update against the stand-in server in stubs/ on this machine, and InstallReceiver's
 * answers to the installer.
 */
package com.seldetec.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Shared Robolectric application; Updater reads the server URL from its resources and posts
     * notifications through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A real Activity taken through its lifecycle, so install can start settings or confirm
     * screens and shadowOf(screen) records them.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    private Path folder;
    private HttpServer server;

    @Before
    public void publish() throws Exception {
        // Each test gets a fresh folder holding update.json, which names version code 2 ("1.1"),
        // and a 300,000-byte APK of zeros that the server hands out.
        folder = Files.createTempDirectory("updates");
        Files.writeString(folder.resolve("update.json"), "{\"code\":2,\"name\":\"1.1\",\"apk\":\"rec-1.1.apk\"}");
        Files.write(folder.resolve("rec-1.1.apk"), new byte[300_000]);
        // The port comes from the app's own server URL, so Updater's requests reach this loopback
        // server.
        server = UpdateServer.start(URI.create(app.getString(R.string.server)).getPort(), folder);
        // Updater keeps its state in static members, so each test first calls fail with a null
        // reason before checking phases.
        Updater.fail(app, null);
    }

    @After
    public void end() {
        // Stops at once without waiting for open exchanges; the field holds the restarted server
        // if a test replaced it.
        server.stop(0);
    }

    /**
     * optString gives an empty string when no phase is set, so comparisons never meet null.
     */
    private static String phase() {
        return Updater.state().optString("phase");
    }

    @Test
    public void newerVersionIsDownloadedIntoAnInstallSession() throws Exception {
        // With the flag true a failed check is reported; with it false the phase stays current, as
        // the branches test shows.
        Updater.check(app, true);
        assertEquals("1.1", Updater.state().getString("version"));
        assertEquals("available", phase());
        // Granting install permission first makes install go straight to downloading instead of
        // the allow phase.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Updater.install(screen);
        Host.until(() -> phase().equals("installing"), 10_000);
        // Progress reaches 100 once all 300,000 bytes are written into the session.
        assertEquals(100, Updater.state().getInt("progress"));
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        PackageInstaller.Session s = pi.openSession(pi.getMySessions().get(0).getSessionId());
        // A status receiver on the shadow session shows Updater committed the session and asked
        // for its result.
        assertNotNull(ReflectionHelpers.getField(Shadow.extract(s), "statusReceiver"));
    }

    @Test
    public void checkAndInstallBranches() throws Exception {
        // Code 1 is not newer than the installed app, whose version name is 1.0, so the check ends
        // in current.
        Files.writeString(folder.resolve("update.json"), "{\"code\":1,\"name\":\"1.0\",\"apk\":\"x.apk\"}");
        Updater.check(app, false);
        assertEquals("current", phase());
        // With the server down, a check with the flag false still leaves current, and only one
        // with the flag true becomes failed.
        server.stop(0);
        Updater.check(app, false);
        assertEquals("current", phase());
        Updater.check(app, true);
        assertEquals("failed", phase());
        assertTrue(Updater.state().getString("error").startsWith("Couldn't check for updates"));

        // Restarted on the same port, because the app's URL is fixed.
        server = UpdateServer.start(URI.create(app.getString(R.string.server)).getPort(), folder);
        Files.writeString(folder.resolve("update.json"), "{\"code\":2,\"name\":\"1.1\",\"apk\":\"rec-1.1.apk\"}");
        Updater.check(app, false);
        Updater.install(screen);
        // Without install permission, install stops at allow and opens the unknown-sources
        // settings for this app.
        assertEquals("allow", phase());
        Intent allow = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        // Resuming while permission is still off keeps allow; once it is granted, the download
        // runs.
        Updater.resumeIfAllowed(screen);
        assertEquals("allow", phase());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Updater.resumeIfAllowed(screen);
        Host.until(() -> phase().equals("installing"), 10_000);

        Intent confirm = new Intent("confirm");
        Updater.pendingConfirm = confirm;
        // A stored confirm intent is started from the activity and then cleared, so it is shown
        // only once.
        Updater.resumeConfirm(screen);
        assertEquals(confirm, shadowOf(screen).getNextStartedActivity());
        assertNull(Updater.pendingConfirm);
    }

    private static Intent status(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void installReceiverNamesEachResult() throws Exception {
        InstallReceiver r = new InstallReceiver();
        Intent confirm = new Intent("confirm");
        // When the main screen isn't visible the confirm intent is kept in pendingConfirm; when it
        // is visible the intent is started at once from the application context.
        MainActivity.visible = false;
        r.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirm", phase());
        assertEquals("confirm", Updater.pendingConfirm.getAction());
        Updater.pendingConfirm = null;
        MainActivity.visible = true;
        r.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(Updater.pendingConfirm);
        MainActivity.visible = false;

        // A pending-user-action status without EXTRA_INTENT leaves nothing to show, so it becomes
        // an error.
        r.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("Android didn't show its update screen. Try again.", Updater.state().getString("error"));
        r.onReceive(app, status(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("The update was cancelled.", Updater.state().getString("error"));
        r.onReceive(app, status(PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ"));
        assertEquals("Android couldn't install the update: signatures differ", Updater.state().getString("error"));

        // A package-replaced broadcast posts notification 9 titled with the installed version
        // name.
        r.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        JSONObject none = Updater.state();
        assertEquals("SS Rec updated to 1.0", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(9).extras.getString("android.title"));
        assertEquals(none.toString(), Updater.state().toString());
    }
}
