/*
 * Shows a tile-based map of live VRS entries fetched from the server, with one marker per entry
 * that has coordinates. onCreate sets the layout and calls setupMap, which starts the location
 * tracker and asks for the map; onMapReady sets up tiles, zoom limits and camera bounds, then
 * calls fetchVrsData. The fetch posts an auth key on a worker thread and hands the reply back to
 * the main thread, where parseVrsData fills vrsList and then calls drawMarkers. Each marker's
 * snippet holds its entry's index in vrsList, and the info window reads that entry back through
 * it, so the list must keep its order while its markers are shown.
 */
package com.rallelio.sirent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a map with markers for the live VRS entries.
 */
public class VRSMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Supplies the API base URL, host, auth key, query encoding, login check and event logging
     * used throughout this screen.
     */
    SirentApplication api = new SirentApplication();
    /**
     * Created in setupMap, read in parseVrsData for distances, and stopped in onDestroy.
     */
    GpsTracker locationTracker;
    /**
     * Replaced on every parse; each entry maps field names to string values, and its position in
     * the list is the number stored in its marker's snippet.
     */
    ArrayList<HashMap<String, String>> vrsList;
    /**
     * Keyed by the same vrsList index as the snippet, so a later put with an index that is already
     * present replaces the earlier marker in the map.
     */
    HashMap<Integer, Marker> markers = new HashMap<>();

    /**
     * Set only in onMapReady; drawMarkers can use it because fetchVrsData, which leads to
     * drawMarkers, is started only after this is assigned.
     */
    private GoogleMap map;
    private static double centerLatitude = 1.292086;
    private static double centerLongitude = 103.836247;
    /**
     * The starting zoom of 11 lies inside the allowed range of 10 to 19 set below.
     */
    private static float initialZoom = 11.0f;
    private static float minZoom = 10f;
    private static float maxZoom = 19f;
    // Map tile source (dynamic template)
    private static String tileUrl = "https://maps-c.onemap.sg/v3/Default/%d/%d/%d.png";

    /**
     *  Add markers to Google Map
     */
    private void drawMarkers() {

        // Check Geolocation permissions
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Enabling the my-location layer without a granted location permission makes the Maps SDK
        // throw a SecurityException, so it is only turned on when the check passes.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        // Disable a default map control
        UiSettings uiSettings = map.getUiSettings();
        // The location dot can still appear, but the button that recentres on it is hidden.
        uiSettings.setMyLocationButtonEnabled(false);

        // With an empty list no markers are added, but the info window adapter below is still
        // installed.
        if (vrsList.size() > 0) {
            for (int i = 0; i < vrsList.size(); i++) {
                // an entry with an empty latitude or longitude gets no marker
                if (vrsList.get(i).get("Latitude").isEmpty() || vrsList.get(i).get("Longitude").isEmpty()) {
                    continue;
                }

                // instantiate new marker for each VRS
                Bitmap markerIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_green)).getBitmap();
                // The pin bitmap is scaled to 60 by 60 pixels; the false argument turns off
                // filtering during scaling.
                final int markerWidth = 60;
                final int markerHeight = 60;
                Bitmap smallMarker = Bitmap.createScaledBitmap(markerIcon, markerWidth, markerHeight, false);
                // Latitude and Longitude must parse as doubles here. A non-numeric value throws
                // NumberFormatException and stops adding markers.
                LatLng position = new LatLng(Double.parseDouble(vrsList.get(i).get("Latitude")), Double.parseDouble(vrsList.get(i).get("Longitude")));
                // The snippet carries the list index as text so getInfoWindow can parse it back
                // and find the entry's fields.
                Marker marker = map.addMarker(new MarkerOptions()
                        .title(vrsList.get(i).get("Location"))
                        .snippet(String.valueOf(i))
                        .position(position)
                        .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)));
                // keep each marker by its list index
                markers.put(i, marker);
            }
        }

        // Because getInfoWindow always returns a view, the map uses it for the whole window and
        // does not fall back to getInfoContents.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override public View getInfoWindow(Marker marker) {
                // A new view is inflated each time a window opens, with no parent, and filled from
                // the marker's entry.
                View v = getLayoutInflater().inflate(R.layout.content_vrs_info_window, null);

                TextView lblOrg = v.findViewById(R.id.lblOrg);
                TextView lblLogin = v.findViewById(R.id.lblLogin);
                TextView lblTime = v.findViewById(R.id.lblTime);
                TextView lblLat = v.findViewById(R.id.lblLat);
                TextView lblLng = v.findViewById(R.id.lblLng);
                TextView lblHeight = v.findViewById(R.id.lblHeight);
                TextView lblSatellites = v.findViewById(R.id.lblSatelites);
                TextView lblPDOP = v.findViewById(R.id.lblPDOP);
                TextView lblSolutionType = v.findViewById(R.id.lblQuality);

                // Turns the snippet back into the vrsList index set when the marker was added.
                int index = Integer.parseInt(marker.getSnippet());
                String LogTimeLocal = "";
                // Drops the first 11 characters, so a value shaped like "yyyy-MM-dd HH:mm:ss"
                // shows only "HH:mm:ss"; a non-empty value needs at least 11 characters or
                // substring throws.
                if (vrsList.get(index).get("LogTimeLocal").length() > 0) {
                    LogTimeLocal = vrsList.get(index).get("LogTimeLocal").substring(11);
                }

                // Convert coordinates
                String lat = "", lng = "";
                // Example: latitude 1.5 and longitude 103.75 format as 1°30'0"N plus two spaces, a
                // comma, then 103°45'0"E plus one space, which the split turns into those two
                // halves.
                if (vrsList.get(index).get("Latitude").length() > 0 &&
                        vrsList.get(index).get("Longitude").length() > 0) {
                    // formatCoordinates joins the two halves with a comma after the latitude's two
                    // trailing spaces; the seconds may hold a decimal comma. The latitude part
                    // keeps its trailing hemisphere letter and spaces.
                    String[] coords = formatCoordinates(Double.valueOf(vrsList.get(index).get("Latitude")), Double.valueOf(vrsList.get(index).get("Longitude"))).split("(?<=  ),");
                    // The first half, with its hemisphere letter and trailing spaces, goes to the
                    // latitude label.
                    lat = coords[0];
                    lng = coords[1];
                }

                lblOrg.setText(vrsList.get(index).get("Organization"));
                lblLogin.setText(vrsList.get(index).get("LoginName"));
                lblTime.setText(LogTimeLocal);
                lblLat.setText(lat);
                lblLng.setText(lng);
                lblHeight.setText(vrsList.get(index).get("Height"));
                lblSatellites.setText( vrsList.get(index).get("Satellites") );
                lblPDOP.setText( vrsList.get(index).get("PDOP") );
                lblSolutionType.setText( vrsList.get(index).get("SolutionTypeDesc") );

                return v;
            }
        });
    }

    /**
     * Process JSON data
     * @param input - JSON content
     */
    private void parseVrsData(String input) {

        // A fresh list is made before parsing, so a failed parse leaves it empty or holding only
        // the entries read before the failure.
        vrsList = new ArrayList<>();
        // A null reply, which fetchVrsData passes when the request failed or did not return HTTP
        // 200, skips the finally block too, so drawMarkers is not called.
        if (null != input) {
            try {
                JSONObject vJson = new JSONObject(input);
                // Success arrives as a string and must parse to exactly 1; any other number leaves
                // the list empty, and a non-numeric value throws into the catch below.
                boolean success = (1==Integer.parseInt(vJson.getString("Success")));
                if (success) {
                    JSONArray jArray = vJson.getJSONArray("VRSLive");
                    if (jArray.length() > 0) {

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject oneObject = jArray.getJSONObject(i);

                            // This local map holds one entry's fields and hides the GoogleMap
                            // field of the same name within the loop.
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("LoginName", oneObject.getString("LoginName"));
                            map.put("Organization", oneObject.getString("Organization"));
                            map.put("LogTimeLocal", oneObject.getString("LogTimeLocal"));
                            map.put("Latitude", oneObject.getString("Latitude"));
                            map.put("Longitude", oneObject.getString("Longitude"));
                            map.put("Height", oneObject.getString("Height"));
                            map.put("Satellites", oneObject.getString("Satellites"));
                            map.put("PDOP", oneObject.getString("PDOP"));
                            map.put("SolutionType", oneObject.getString("SolutionType"));

                            String SolutionTypeDesc = "";
                            // Example: a SolutionType of "4" gives "RTK Fix"; 3 and any unlisted
                            // number leave the description empty, and a non-numeric value throws.
                            switch(Integer.parseInt(oneObject.getString("SolutionType"))) {
                                case 1:
                                    SolutionTypeDesc = "Single-Point";
                                    break;
                                case 2:
                                    SolutionTypeDesc = "DGPS";
                                    break;
                                case 3:
                                    break;
                                case 4:
                                    SolutionTypeDesc = "RTK Fix";
                                    break;
                                case 5:
                                    SolutionTypeDesc = "RTK Float";
                                    break;
                                default:
                                    break;
                            }
                            map.put("SolutionTypeDesc", SolutionTypeDesc);

                            // Distance between location A and VRS location
                            String distance = "";
                            // Without a current fix from the tracker the distance stays an empty
                            // string.
                            if (locationTracker.canGetLocation()) {
                                Location locationA = new Location("");
                                locationA.setLatitude(locationTracker.getLatitude());
                                locationA.setLongitude(locationTracker.getLongitude());
                                Location locationB = new Location("");
                                locationB.setLatitude(Double.valueOf(oneObject.getString("Latitude")));
                                locationB.setLongitude(Double.valueOf(oneObject.getString("Longitude")));
                                // distanceTo gives the distance in metres between the tracker's
                                // position and the entry.
                                double distanceInMeters = locationA.distanceTo(locationB);
                                // Example: 2345 metres becomes 2.345 km, formatted as "2.35 (km)"
                                // with the device's default locale; anything over 800 km is
                                // blanked.
                                if (distanceInMeters > 1000) {
                                    double dis = (distanceInMeters/1000);
                                    distance = String.format("%.2f",dis)+" (km)";
                                    if (dis > 800) {
                                        distance = "";
                                    }
                                }
                                else {
                                    // Distances of 1000 metres or less stay in metres, e.g. 512.4
                                    // gives "512.40 (m)".
                                    distance = String.format("%.2f",distanceInMeters)+" (m)";
                                    if (distanceInMeters < 0) {
                                        distance = "";
                                    }
                                }
                            }
                            map.put("Distance", distance);

                            // add to list
                            vrsList.add(map);

                            api.logEvent("GetVRS->Data", "Name -> " + oneObject.getString("LoginName"));
                        }
                    }

                }
            } catch (Exception e) {
                // Any exception ends the loop at the failing entry; the entries added before it
                // are kept.
                api.logEvent("GetWeather", "Error -> " + e.getMessage());
            } finally {
                // Runs after success or failure, so markers are drawn for whatever entries were
                // collected.
                drawMarkers();
            }
        }
    }

    private void fetchVrsData() {

        // The progress bar stays visible until the main-thread callback below has parsed the
        // reply.
        final ProgressBar loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        // The request runs on its own thread, and the reply is parsed on the main thread
        new Thread(new Runnable() {
            public void run() {
                // Lets this thread use the network whatever the policy
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                // Applies only to this worker thread, because thread policies are set per thread.
                StrictMode.setThreadPolicy(policy);

                String response = null;
                HttpURLConnection connection = null;
                try {
                    //Start connection
                    String urlStr = api.getApiBaseUrl() + "listvrslive";
                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.setReadTimeout(10000 /* milliseconds */);
                    connection.setConnectTimeout(15000 /* milliseconds */);
                    connection.setDoInput(true);
                    // Output must be enabled before getOutputStream is called to send the POST
                    // body.
                    connection.setDoOutput(true);
                    // The Host header is set explicitly from the API settings rather than taken
                    // from the URL.
                    connection.setRequestProperty("Host", api.getHost());
                    connection.setRequestMethod("POST");

                    // Set authentication key
                    HashMap<String, String> params = new HashMap<>();
                    // The only form parameter is the auth key, which buildQueryString encodes into
                    // the body.
                    params.put("AuthKey", api.buildAuthKey());

                    // Build/send request
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    String queryString = api.buildQueryString(params);

                    writer.write(queryString);
                    writer.flush();
                    writer.close();
                    os.close();

                    // Reading the response code completes the request; the body is read only when
                    // it is HTTP 200.
                    int responseCode = connection.getResponseCode();

                    // For any other code the response stays null, so parseVrsData draws nothing,
                    // though the loading bar is still hidden.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = new BufferedInputStream(connection.getInputStream());
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String inputLine = "";
                        StringBuilder result = new StringBuilder();
                        // readLine strips line breaks, so the lines are joined with nothing
                        // between them, which JSON parsing tolerates.
                        while ((inputLine = br.readLine()) != null) {
                            result.append(inputLine);
                        }
                        response = result.toString();

                        // disconnect
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    api.logEvent("RequestJSON", "Error -> " + e.getMessage());
                } finally {
                    // Disconnects on every path, including after an exception, even when the
                    // success branch already disconnected.
                    if (connection != null) {
                        connection.disconnect();
                    }

                    api.logEvent("RequestJSON", "Completed!");

                    // The reply is copied into a final local so the Runnable below can capture it.
                    final String reply = response;
                    // Parsing leads to map and view changes, which must happen on the main thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            parseVrsData(reply);

                            // Hide loading bar
                            loading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Helper: Convert GPS coordinates to (dd° mm' ss" EN)
     * @param latitude - Latitude value
     * @param longitude - Longitude value
     * @return Formatted coordinates
     */
    private String formatCoordinates(double latitude, double longitude) {

        StringBuilder sb = new StringBuilder();

        // format latitude
        String latString = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
        // Location.convert with FORMAT_SECONDS gives "degrees:minutes:seconds", e.g. 1.5 gives
        // "1:30:0"; the absolute value is used so the sign shows only as the hemisphere letter.
        String[] latSplit = latString.split(":");
        sb.append(latSplit[0]);
        sb.append("°");
        sb.append(latSplit[1]);
        sb.append("'");
        sb.append(latSplit[2]);
        sb.append("\"");
        // Negative latitudes are south, zero and positive are north.
        sb.append((latitude < 0) ? "S " : "N ");
        // This second space makes the two spaces before the comma that the info window's split
        // looks for.
        sb.append(" ");

        // separate with comma
        sb.append(",");

        // format longitude
        String lngString = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);
        String[] lngSplit = lngString.split(":");
        sb.append(lngSplit[0]);
        sb.append("°");
        sb.append(lngSplit[1]);
        sb.append("'");
        sb.append(lngSplit[2]);
        sb.append("\"");
        // Negative longitudes are west, zero and positive are east; the string ends with one
        // trailing space.
        sb.append((longitude < 0) ? "W " : "E ");

        return sb.toString();
    }

    /**
     * Set up location tracking, the map fragment and the close button
     */
    private void setupMap() {

        // The tracker must exist before any reply is parsed, since parseVrsData reads it for every
        // entry.
        locationTracker = new GpsTracker(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later to onMapReady on the main thread, which starts the data
        // fetch.
        mapFragment.getMapAsync(this);

        // Close button opens the VRS screen
        Button cmdClose = findViewById(R.id.btnClose);
        // The button starts VRSActivity without finishing this one, so this screen stays on the
        // back stack.
        cmdClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), VRSActivity.class);
                view.getContext().startActivity(myIntent);
            }
        });
    }

    /**
     * Pressing OK dismisses the dialog, brings up the home screen and finishes this activity.
     */
    public void showErrorDialog(String message) {
        // Show error dialog
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Error");
        alert.setMessage(message);
        // Create the close button
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK is set on the intent that opens the home screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
        alert.show();
    }

    @Override public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // No base map is drawn, so only the tile overlay added below is visible.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        // The zoom limits keep the camera between levels 10 and 19.
        map.setMaxZoomPreference(maxZoom);
        map.setMinZoomPreference(minZoom);

        // Tiles are requested as 128 by 128 pixel images from URLs built from the template.
        UrlTileProvider tileProvider = new UrlTileProvider(128, 128) {

            // Returns true for every tile, so getTileUrl always goes on to build a URL.
            private boolean isTileValid(int x, int y, int zoom) {
                return true;
            }

            /**
             * URL to load Tile for the specific zoom level
             */
            @Override public URL getTileUrl(int x, int y, int zoom) {

                // The template's three placeholders take zoom, x and y in that order, e.g. zoom
                // 11, x 1611, y 1013 fills them as 11/1611/1013.
                String s = String.format(tileUrl, zoom, x, y);

                if (!isTileValid(x, y, zoom)) {
                    return null;
                }

                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    // A URL that fails to parse is raised as an AssertionError rather than
                    // skipped.
                    throw new AssertionError(e);
                }

            }

        };

        // Create the tile overlay, and add it to the map.
        map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

        // Limit bounds (e.g. Singapore)
        LatLng northWest = new LatLng(1.556363,103.549847);
        // Including both corners in the builder gives a rectangle that holds both; only the
        // camera's centre is kept inside it, not the whole view.
        LatLng southEast = new LatLng(1.199960, 104.099163);
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(northWest);
        boundsBuilder.include(southEast);
        LatLngBounds area = boundsBuilder.build();
        // Only the camera target is limited; the user can still see past the edges at low zoom.
        map.setLatLngBoundsForCameraTarget(area);

        // Move camera to the default center and zoom
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude, centerLongitude), initialZoom));

        // Download VRS data
        fetchVrsData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If not logged in, open the login screen
        if (!api.isLoggedIn(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

        // The layout must be set before setupMap looks up the map fragment and the close button.
        setContentView(R.layout.activity_map);
        setupMap();
    }

    @Override
    protected void onDestroy() {
        // the location updates end with this screen
        locationTracker.stopUsingGps();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refuse to run on rooted devices
        DebugFlag debugFlag = new DebugFlag();
        // Checked on every resume rather than only once at creation, so the dialog can appear
        // again each time the screen returns.
        if (debugFlag.isEnabled(getApplicationContext())) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }

}
