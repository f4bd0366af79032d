/*
 * Prepares every Robolectric test in one way. Before each test it starts the shared PortalServer
 * once per JVM and puts its URL in the sirent.server property. It also grants the location and
 * network permissions, installs a fresh cookie store and sets a ProxySelector that records any
 * request path asked for on the main looper's thread. After each test the recorded set must be
 * empty, and any server made by serveEverywhere is stopped. Subclasses launch the loader, wait for
 * started screens with waitFor and open them with open.
 */
package com.rallelio.sirent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * What the tests share: the portal stand-in on a free loopback port, the app pointed at it through
 * the sirent.server setting, the phone's permissions granted, and the phone's part of running the
 * loader and the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one portal serves every test in the JVM; startPortal starts it lazily, and
     * nothing here stops it.
     */
    static PortalServer portal;
    /** The paths the app asked for on the main thread; the proxy lookup sees every request. */
    static final Set<String> requestsOnMainThread = ConcurrentHashMap.newKeySet();
    Application app;
    /** A server that answers every path with one body, once the latch lets it. */
    HttpServer server;
    /**
     * Read on every request rather than captured when the server is made, so a test can change the
     * reply between loader runs.
     */
    String body;
    /**
     * A count of zero lets every request through at once. A test swaps in a latch of one to hold
     * every reply until it counts down; the handler reads this field per request.
     */
    CountDownLatch held = new CountDownLatch(0);

    @Before
    public void startPortal() {
        // Started only for the first test; later tests reuse the same instance.
        if (portal == null) {
            portal = PortalServer.start();
        }
        // Set anew before each test, so a server address left by an earlier test's serveEverywhere
        // is replaced.
        System.setProperty("sirent.server", portal.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // as the loader does before its first request
        CookieHandler.setDefault(new CookieManager());
        // The set is static, so without this clear an earlier test's paths would fail this test's
        // after-check.
        requestsOnMainThread.clear();
        // The selector only records; it always answers NO_PROXY, so connections go straight to
        // loopback.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread()) {
                    requestsOnMainThread.add(uri.getPath());
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** No screen waits on the network: every request is made off the main thread. */
    @After
    public void noRequestOnTheMainThread() {
        // Comparing with an empty set makes a failure list the offending paths.
        assertEquals(Set.of(), requestsOnMainThread);
    }

    @After
    public void stopServer() {
        // Null when the test never called serveEverywhere; stop(0) closes the server without
        // waiting for exchanges still in progress.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Points the app at a server on loopback that answers every path with the given body. */
    void serveEverywhere(String body) throws IOException {
        this.body = body;
        // Port 0 lets the OS pick a free port, which is read back below for the property; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Blocks the server's handler thread, not the main thread, so the app's background
                // request stays pending until the latch opens.
                held.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
            // HttpServer treats a length of 0 as a chunked reply of unknown size and -1 as no
            // body. An empty string therefore maps to -1, and the app gets a 200 with no content.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Replaces the portal address set in startPortal for the rest of this test.
        System.setProperty("sirent.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The next screen of the app that was started; the permission dialogs are the phone's own. */
    static Intent nextScreen() {
        Intent intent;
        // Skips started intents with no component, which are the permission dialogs, and returns
        // null when none is left. Each call consumes every intent it reads.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && intent.getComponent() == null) {
            // a permission dialog
        }
        return intent;
    }

    /**
     * Runs the main looper, and the clock at a fifth of real speed, until the condition holds; the
     * background requests have real time to come back.
     */
    static void waitFor(BooleanSupplier condition) {
        // At most 1000 steps: about ten seconds of real sleep and 50 s of looper time before
        // failing. The condition is checked before each step, so a condition that already holds
        // returns at once with the clock unmoved.
        for (int step = 0; !condition.getAsBoolean(); step++) {
            if (step == 1000) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Moves the fake clock 50 ms and runs what falls due, so delayed posts such as timers
            // fire five times faster than the real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits until the app starts a screen, and returns it. */
    static Intent waitForScreen() {
        // A one-element array because the lambda can't assign a local. The intent is kept in the
        // same call that tests it, since nextScreen consumes it.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextScreen()) != null);
        return started[0];
    }

    /** Starts the screen an intent names, as the phone does. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible; the idle afterwards runs
        // whatever the screen posted while starting.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Launches the loader and returns the screen it hands over to. */
    Intent runLoader() {
        // The built loader isn't kept; only the intent it starts is needed.
        Robolectric.buildActivity(LoaderActivity.class).setup();
        return waitForScreen();
    }

    /** Logs in through the login screen (the loader fills the database first). */
    DashboardActivity login(String subscriptionId, String token) {
        LoginActivity login = open(LoginActivity.class, runLoader());
        signIn(login, subscriptionId, token);
        return open(DashboardActivity.class, waitForScreen());
    }

    /** Fills in the login screen and taps Login. */
    static void signIn(LoginActivity login, String subscriptionId, String token) {
        ((EditText) login.findViewById(R.id.txtUserID)).setText(subscriptionId);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(token);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
    }

    /** Gives the phone a location fix from its network provider. */
    void giveLocation(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Only the network provider is enabled. It is given a last known location stamped with the
        // current wall-clock time, read when the app asks for one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }
}
