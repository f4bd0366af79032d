/*
 * Runs the app from LoaderActivity to whatever screen it opens, outside the test suite, and shares
 * only AppTestBase's static nextScreen and waitForScreen with the tests. Control loops through the
 * loader's permission requests, rebuilding the loader each time from the intent it started. It
 * then builds the reached screen from its intent, idles the main looper, and draws the screen's
 * decor view into a bitmap for the PNG file.
 */
package com.rallelio.sirent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import portal.PortalServer;

/**
 * The start: does the phone's part and no more. It starts the portal stand-in, points the app at
 * it, launches LoaderActivity, grants the permissions it asks for as a user tapping Allow would,
 * runs the main looper and clock until the loader hands over, then prints the screen reached and
 * writes a picture of it to target/screen.png. Run by Robolectric's runner with
 * mvn -B test -Dtest=StartApp (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PortalServer portal = PortalServer.start();
        // This is set before any activity is built, so the first loader already runs with the
        // portal's address in place.
        System.setProperty("sirent.server", portal.url());
        Application app = RuntimeEnvironment.getApplication();

        Activity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request;
        // Each pass reads the request from the newest loader, so the loop ends once a rebuilt
        // loader asks for no permission.
        while ((request = shadowOf(loader).getLastRequestedPermission()) != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // Robolectric does not call onRequestPermissionsResult by itself, so the grant is
            // delivered here by hand after it is recorded on the application.
            loader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // The next loader is built from the intent nextScreen returns, as if the loader had
            // started itself again.
            loader = Robolectric.buildActivity(LoaderActivity.class, AppTestBase.nextScreen()).setup().get();
        }

        Intent next = AppTestBase.waitForScreen();

        // The class named in the intent is loaded and narrowed to Activity; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity reached = Robolectric.buildActivity(screen, next).setup().get();
        // Idling runs work posted to the main thread before the picture is taken, such as the
        // getMapAsync callbacks of the map fragment in the stubs folder.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Reached " + screen.getSimpleName());

        View view = reached.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out here.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
        portal.stop();
    }
}
