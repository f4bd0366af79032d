/*
 * Checks the station list, station map and panorama screens, with the phone placed at chosen
 * coordinates through giveLocation. The list tests compare row order by distance from Keppel, once
 * in the default locale and once in a German one. Other tests check the notices shown far from
 * Singapore or with no location provider, and that a destroyed screen leaves no location listener
 * behind. The map tests follow a pin's info window to StationsPanoramaActivity. That screen's
 * intent carries the station code as Id, and FullViewMap as Yes or No to say where it was opened
 * from. PostingWebView records what the panorama page posts.
 */
package com.rallelio.sirent;

import static com.rallelio.sirent.MapScreens.googleMap;
import static com.rallelio.sirent.MapScreens.rows;
import static com.rallelio.sirent.MapScreens.show;
import static com.rallelio.sirent.MapScreens.shownWindow;
import static com.rallelio.sirent.MapScreens.tapRow;
import static com.rallelio.sirent.MapScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Locale;

public class StationsTest extends AppTestBase {

    @Test
    public void stationsAreSortedByDistanceAndARowTapOpensThePinAndItsPanorama() {
        // The phone stands at Keppel's station, so Keppel sorts first at a distance of zero.
        giveLocation(1.26640, 103.81850); // at Keppel
        runLoader();
        StationsActivity stations = show(StationsActivity.class);

        assertEquals(List.of("(SKEP) Keppel", "(SBTM) Bukit Timah", "(SJUR) Jurong East", "(SSEL) Seletar",
                "(SNTU) Nanyang", "(SLOY) Loyang"), rows(stations, R.id.lblLocation));
        // A zero distance is written with two decimals and the unit in brackets.
        assertEquals("0.00 (m)", rows(stations, R.id.lblDistance).get(0));
        assertEquals(6, stations.markers.size());

        // Row 3 is Seletar in the sorted order above, so its pin gives the camera target below.
        View window = tapRow(stations, 3);
        assertEquals(new LatLng(1.41050, 103.86700), googleMap(stations).getCameraPosition().target);
        assertEquals("Seletar", text(window, R.id.lblLocation));
        assertEquals("SSEL", text(window, R.id.lblCode));

        // A click on the info window reaches the map's info-window click listener, and here that
        // listener must start the panorama.
        window.performClick();
        Intent panorama = nextScreen();
        assertEquals(StationsPanoramaActivity.class.getName(), panorama.getComponent().getClassName());
        assertEquals("SSEL", panorama.getStringExtra("Id"));
        // No marks a panorama opened from the list. The map test below expects Yes, and the
        // panorama test shows that this flag chooses where close returns to.
        assertEquals("No", panorama.getStringExtra("FullViewMap"));

        stations.findViewById(R.id.btnFullView).performClick();
        open(StationsMapActivity.class, nextScreen());
    }

    @Test
    public void stationsAreSortedByDistanceWhereTheDecimalSeparatorIsAComma() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, for example 0,00 rather than 0.00. Even
        // so, the order must match the default-locale test.
        Locale.setDefault(Locale.GERMANY);
        try {
            giveLocation(1.26640, 103.81850); // at Keppel
            runLoader();

            assertEquals(List.of("(SKEP) Keppel", "(SBTM) Bukit Timah", "(SJUR) Jurong East", "(SSEL) Seletar",
                    "(SNTU) Nanyang", "(SLOY) Loyang"), rows(show(StationsActivity.class), R.id.lblLocation));
        } finally {
            // The default locale is shared by the whole JVM, so it is restored in finally, or
            // later tests would run under the German one.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aClosedScreenAsksForNoMoreLocationUpdates() {
        giveLocation(1.26640, 103.81850);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // setup and then destroy take the screen through its full lifecycle. After that, no
        // location update listener may stay registered.
        Robolectric.buildActivity(StationsActivity.class).setup().destroy();

        // List.of() equals any empty List, so this passes only when no listener is left.
        assertEquals(List.of(), shadowOf(locations).getLocationUpdateListeners());
    }

    @Test
    public void stationsMapShowsEveryPinAndItsInfoWindowOpensThePanorama() {
        runLoader();
        StationsMapActivity map = show(StationsMapActivity.class);

        assertEquals(6, map.markers.size());
        Marker loyang = null;
        for (Marker marker : map.markers.values()) {
            // The loop keeps the last marker titled Loyang. If no marker has that title, loyang
            // stays null and the next line throws NullPointerException.
            if ("Loyang".equals(marker.getTitle())) loyang = marker;
        }
        loyang.showInfoWindow();
        View window = shownWindow(map);
        assertEquals("SLOY", text(window, R.id.lblCode));

        window.performClick();
        Intent panorama = nextScreen();
        assertEquals("SLOY", panorama.getStringExtra("Id"));
        assertEquals("Yes", panorama.getStringExtra("FullViewMap"));

        map.findViewById(R.id.btnClose).performClick();
        open(StationsActivity.class, nextScreen());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void panoramaPostsTheStationPageAndCloseReturnsToWhereItCameFrom() {
        // The @Config shadow swaps PostingWebView in for this test only, so Shadow.extract returns
        // that class with its recorded post.
        StationsPanoramaActivity fromMap = panorama("Yes");
        PostingWebView web = Shadow.extract(fromMap.findViewById(R.id.Web1));
        assertEquals(portal.url() + "/sirent/api/station", web.url);
        // Only the body up to AuthKey= is compared; the key's value is left unchecked.
        assertTrue(new String(web.body).startsWith("StationCode=SKEP&AuthKey="));
        fromMap.findViewById(R.id.btnClose).performClick();
        assertEquals(StationsMapActivity.class.getName(), nextScreen().getComponent().getClassName());

        // The same station opened with No must close back to the list, not to the map.
        panorama("No").findViewById(R.id.btnClose).performClick();
        assertEquals(StationsActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void distancesOver800KmAndWithoutALocationShowTheirNotice() {
        runLoader();
        // London is far beyond 800 km from Singapore, so the first row shows the boundary notice
        // instead of a distance.
        giveLocation(51.5, -0.12); // London
        assertEquals("gps exceeds singapore boundary", rows(show(StationsActivity.class), R.id.lblDistance).get(0));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both the GPS and the network providers off, a newly shown screen has no location,
        // and the first row shows the other notice.
        assertEquals("no gps available", rows(show(StationsActivity.class), R.id.lblDistance).get(0));
    }

    /** The phone's web view, which Robolectric's shadow leaves without a record of a POST. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last URL and body posted; both stay null until the page posts.
         */
        String url;
        byte[] body;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            // Only records the post: nothing is loaded, so the page is never fetched from the
            // portal.
            this.url = url;
            this.body = body;
        }
    }

    /**
     * Opens the panorama for station SKEP straight from an intent, skipping the list. fullViewMap
     * is the Yes or No flag that decides where close goes.
     */
    private StationsPanoramaActivity panorama(String fullViewMap) {
        Intent intent = new Intent(app, StationsPanoramaActivity.class)
                .putExtra("Id", "SKEP").putExtra("FullViewMap", fullViewMap);
        return open(StationsPanoramaActivity.class, intent);
    }
}
