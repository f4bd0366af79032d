/*
 * Checks the VRS live-users list and map after a login, and how a user without coordinates is
 * handled. Users arrive after the screen opens, so each test polls with waitFor on the online
 * count or the marker count before reading anything. The third test saves a login state directly
 * and turns off both location providers. It then serves a single VRSLive reply built from user:
 * one entry with empty coordinates and one at the same point as in the first test.
 */
package com.rallelio.sirent;

import static com.rallelio.sirent.MapScreens.googleMap;
import static com.rallelio.sirent.MapScreens.rows;
import static com.rallelio.sirent.MapScreens.show;
import static com.rallelio.sirent.MapScreens.shownWindow;
import static com.rallelio.sirent.MapScreens.tapRow;
import static com.rallelio.sirent.MapScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class VrsTest extends AppTestBase {

    @Test
    public void liveUsersAreSortedByDistanceWithCountSolutionNamesAndCoordinates() {
        // The row order asserted below is by distance from this point.
        giveLocation(1.33430, 103.85000); // at Toa Payoh
        login("SR10025", "kopi-8841");
        VRSActivity vrs = show(VRSActivity.class);
        TextView count = vrs.findViewById(R.id.lblOnlineCount);
        waitFor(() -> count.getText().toString().equals("online users: 5"));

        assertEquals(List.of("tpy.works", "lim.weiming", "geo.marina", "punggol.eng", "tuas.port"), rows(vrs, R.id.lblLogin));
        // The fourth row's quality must show as empty text. It is not dropped from the list.
        assertEquals(Arrays.asList("Single-Point", "RTK Fix", "RTK Float", "", "DGPS"), rows(vrs, R.id.lblQuality));

        View window = tapRow(vrs, 1);
        assertEquals(new LatLng(1.30215, 103.83850), googleMap(vrs).getCameraPosition().target);
        assertEquals("lim.weiming", text(window, R.id.lblLogin));
        // Degrees become degrees, minutes and seconds. 1.30215 gives 0.30215 × 60 = 18.129, so 18
        // minutes, then 0.129 × 60 = 7.74 seconds. Likewise 103.83850 gives 50 minutes and 18.6
        // seconds. trim allows padding around the label text.
        assertEquals("1°18'7.74\"N", text(window, R.id.lblLat).trim());
        assertEquals("103°50'18.6\"E", text(window, R.id.lblLng).trim());

        vrs.findViewById(R.id.btnFullView).performClick();
        open(VRSMapActivity.class, nextScreen());
    }

    @Test
    public void vrsMapShowsTheUsersAsPinsWithInfoWindowsAndCloseOpensVrs() {
        login("SR10025", "kopi-8841");
        VRSMapActivity map = show(VRSMapActivity.class);
        waitFor(() -> map.markers.size() == 5);

        // The marker stored under 3 must be the pin for tuas.port.
        map.markers.get(3).showInfoWindow();
        View window = shownWindow(map);
        assertEquals("tuas.port", text(window, R.id.lblLogin));
        assertEquals("DGPS", text(window, R.id.lblQuality));

        map.findViewById(R.id.btnClose).performClick();
        open(VRSActivity.class, nextScreen());
    }

    @Test
    public void aUserWithoutCoordinatesIsListedWithoutAPin() throws IOException {
        // Saves a logged-in state for SR10031 into the application context, so VRSActivity opens
        // without going through the login screen.
        new SirentApplication().saveLoginState(true, "31", "SR10031", app);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        serveEverywhere("{\"Success\":\"1\",\"VRSLive\":[" + user("", "") + "," + user("1.30215", "103.83850") + "]}");

        VRSActivity vrs = show(VRSActivity.class);
        TextView count = vrs.findViewById(R.id.lblOnlineCount);
        waitFor(() -> count.getText().toString().equals("online users: 2"));
        // Both users are counted, but only the one with coordinates gets an entry in
        // markersByIndex.
        assertEquals(1, vrs.markersByIndex.size());

        VRSMapActivity map = show(VRSMapActivity.class);
        // The map screen must also settle at exactly one pin.
        waitFor(() -> map.markers.size() == 1);
    }

    /**
     * Builds one VRSLive entry as JSON text; only the coordinates vary. They are inserted without
     * escaping, so they must contain no quote or backslash.
     */
    private static String user(String latitude, String longitude) {
        return "{\"LoginName\":\"a\",\"Organization\":\"b\",\"LogTimeLocal\":\"\",\"Latitude\":\"" + latitude
                + "\",\"Longitude\":\"" + longitude + "\",\"Height\":\"1\",\"Satellites\":\"9\",\"PDOP\":\"1\",\"SolutionType\":\"4\"}";
    }
}
