/*
 * Drives the loader screen against a real loopback HTTP backend. The default portal serves the
 * normal start-ups, while a closed port or serveEverywhere's single reply covers the failure and
 * version cases. Each test builds LoaderActivity and lets its background requests finish through
 * waitFor. It then checks which screen the loader hands over to, what it wrote to the SQLite cache
 * and stored settings, and which dialogs or toasts it shows. A few tests call the loader's
 * callbacks or DatabaseHelper directly.
 */
package com.rallelio.sirent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

public class LoaderTest extends AppTestBase {
    @Test
    public void startUpFillsTheCacheAndOpensLoginWhenLoggedOut() {
        // Built directly rather than through runLoader so the version label can be read off the
        // loader itself.
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        assertEquals("VER. 3.1", ((TextView) loader.findViewById(R.id.txtVersion)).getText().toString());

        LoginActivity login = open(LoginActivity.class, waitForScreen());

        assertEquals("Keppel station intermittent", ((TextView) login.findViewById(R.id.lblSubject)).getText().toString());
        // The row counts match what the default portal returns, showing each cache table is filled
        // before login opens.
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "Sensors"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "PSI"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "Weather"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "StatusAlert"));
        assertTrue(new SirentApplication().getStoredValue(app, "SiReNT_WeatherLastUpdated") != null);
    }

    @Test
    public void startUpWithStoredCredentialsSignsInAgainAndOpensTheDashboard() {
        // Stored before the loader starts, so it finds a saved login and signs in rather than
        // opening the login screen.
        new SirentApplication().saveCredentials(app, "SR10031", "teh-5207");

        open(DashboardActivity.class, runLoader());

        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals("INV-2025-0527", DatabaseUtils.stringForQuery(db, "SELECT InvoiceNo FROM Statement", null));
        assertEquals("VRS Premium 24M", DatabaseUtils.stringForQuery(db, "SELECT ContractName FROM CurrentUsage", null));
        assertEquals("31", new SirentApplication().getAuthUserId(app));
    }

    @Test
    public void startUpStillOpensLoginWhenThePortalCannotBeReached() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port with no listener, so connections are
        // refused rather than left to time out.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("sirent.server", "http://127.0.0.1:" + closedPort);

        open(LoginActivity.class, runLoader());
    }

    @Test
    public void startUpStillOpensLoginOnEmptyReplies() throws IOException {
        // Every path answers 200 with no body; the loader still has to reach login instead of
        // stopping on the empty replies.
        serveEverywhere("");

        open(LoginActivity.class, runLoader());
    }

    @Test
    public void aMinimumVersionAboveTheAppsShowsTheNewVersionDialog() throws IOException {
        // One body answers every path, so the version check sees a minimum above the app's, and
        // every other request gets this reply too.
        serveEverywhere("{\"Success\":\"1\",\"ANDMinVersion\":\"9.9\"}");

        runLoader();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("New Version Available",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void minimumVersionsAreComparedPartByPart() throws IOException {
        // Started once with an empty body; each pass of the loop then rewrites body, which the
        // handler reads per request.
        serveEverywhere("");
        // Parts are compared as numbers in order. 3.10 is above 3.1 because 10 > 1, although as a
        // decimal it equals 3.1. 3.1.1 is above 3.1 because it has a third part.
        for (String minimum : new String[]{"3.10", "3.1.1"}) {
            body = "{\"Success\":\"1\",\"ANDMinVersion\":\"" + minimum + "\"}";
            // The dialog from before the run is kept, so the check below proves a new dialog was
            // shown and not the previous pass's.
            Dialog before = ShadowDialog.getLatestDialog();

            runLoader();

            assertNotSame(minimum, before, ShadowDialog.getLatestDialog());
            assertTrue(minimum, ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void aPortalThatSaysLoggedInWithNoStoredLoginOpensTheDashboard() throws IOException {
        // No login is stored, so the dashboard can only follow from this logged-in reply, which
        // every path returns.
        serveEverywhere("{\"Success\":\"1\",\"UserId\":\"31\",\"UserName\":\"SR10031\"}");

        open(DashboardActivity.class, runLoader());
    }

    @Test
    public void loadingThatEndsAfterARoundsLastTickStillHandsOver() throws IOException, InterruptedException {
        // Set before the server exists so the loader's first requests block in the handler.
        held = new CountDownLatch(1);
        serveEverywhere("");
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // every tick of the first ten-second round passes while the portal holds its replies
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));

        // Released only after 9.5 s of looper time have passed with no reply.
        held.countDown();
        // idle() runs only what is already due and doesn't move the clock, so no later timer fires
        // while waiting for the loader's own flag.
        for (int step = 0; !loader.isFinishLoading; step++) {
            assertTrue("timed out", step < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Loading is done but no screen has started yet; the handover waits for a later tick,
        // which waitForScreen drives by advancing the clock.
        assertNull(nextScreen());

        open(LoginActivity.class, waitForScreen());
    }

    @Test
    public void anUpgradeRecreatesTheCacheTables() {
        // onUpgrade is called directly on a database that already holds a PSI row; afterwards the
        // table exists but is empty.
        DatabaseHelper helper = new DatabaseHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues west = new ContentValues();
        west.put("Id", "West");
        west.put("PSI", "42");
        db.insert("PSI", null, west);

        helper.onUpgrade(db, 1, 2);

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "PSI"));
        db.close();
    }

    @Test
    public void aPermissionGrantRestartsTheLoaderOnce() {
        // Denied first so the loader has to ask for them when it starts.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();

        // the answer to the loader's first request, for the fine location
        loader.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs whatever the permission result posted, including any restart.
        shadowOf(Looper.getMainLooper()).idle();

        int loaders = 0;
        // Intents with no component are the permission dialogs and are skipped. Every other
        // started screen must be a loader, and there must be exactly one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) {
                assertEquals(LoaderActivity.class.getName(), intent.getComponent().getClassName());
                loaders++;
            }
        }
        assertEquals(1, loaders);
        // The old loader finishes itself, so only the restarted one remains.
        assertTrue(loader.isFinishing());
    }

    @Test
    public void networkChangesShowTheirToast() {
        // The loader registers its network callbacks, which the shadow ConnectivityManager lists.
        runLoader();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Each registered callback is told of a loss, with null passed as the Network.
            callback.onLost(null);
        }
        // Toasts are posted to the main looper, so it is idled before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet connection. Make sure that Wi-Fi or mobile data is turned on.",
                ShadowToast.getTextOfLatestToast());

        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Successfully connected!", ShadowToast.getTextOfLatestToast());
    }
}
