/*
 * Shows the stations stored in the local SQLite Sensors table as pins on a map drawn from web
 * tiles, and opens a station's panorama screen when a pin's window is tapped. onCreate calls
 * setupViews, which creates the location tracker and requests the map asynchronously. onMapReady
 * then sets the tiles, zoom limits, camera bounds and start position, and calls loadStations.
 * loadStations reads every row into stations and then calls setupMap, which adds one marker per
 * row. Each marker carries its row's list index in its snippet, and the info window and click
 * handler both use that index to find the row in stations.
 */
package com.rallelio.sirent;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class StationsMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;
    /**
     * Start position and zoom range: defaultZoom 11 lies inside the minZoom 10 to maxZoom 19
     * limits that onMapReady applies.
     */
    private static double mapCenterLatitude = 1.292086;
    private static double mapCenterLongitude = 103.836247;
    private static float defaultZoom = 11.0f;
    private static float minZoom = 10.0f;
    private static float maxZoom = 19.0f;
    /**
     * String.format fills this with zoom, x and y in that order, so the path reads zoom/x/y.png.
     */
    private static String tileUrlTemplate = "https://maps-c.onemap.sg/v3/Default/%d/%d/%d.png";
    /**
     * One map per Sensors row, in Location order; a row's position in this list is the index
     * stored in its marker's snippet.
     */
    ArrayList<HashMap<String, String>> stations;
    SirentApplication apiClient = new SirentApplication();
    SQLiteDatabase database;
    /**
     * Keyed by the same list index as stations.
     */
    HashMap<Integer, Marker> markers = new HashMap<Integer, Marker>();
    /**
     * Created in setupViews and stopped in onDestroy; loadStations reads its position to fill each
     * station's Distance.
     */
    GpsTracker locationTracker;

    /* Setup Map */
    private void setupMap(){
        // Any exception from the permission check or from setMyLocationEnabled is swallowed, so
        // the map still loads without the location layer.
        try {
            // Enable user's current location on map if permission has been granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            { map.setMyLocationEnabled(true); }
        }catch(Exception ex) {}
        // Adjust the map's UI settings
        UiSettings uiSettings = map.getUiSettings();
        // The location dot can still appear, but the button that recenters the camera on it is
        // hidden.
        uiSettings.setMyLocationButtonEnabled(false);

        // Draw station pins on map
        if (stations.size() > 0) {
            // Runs after loadStations has filled stations; with zero rows no markers are added,
            // but the listeners below are still installed.
            for (int i = 0; i < stations.size(); i++) {
                // Setup Pin Icons
                Bitmap customMarker;
                // Health picks the pin image: "working" gives the green pin, any other value the
                // yellow one.
                String health = stations.get(i).get("Health");
                if(health.equals("working")){
                    customMarker = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_green)).getBitmap();
                }else if(health.equals("intermittent")){
                    customMarker = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_yellow)).getBitmap();
                }else{
                    customMarker = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_yellow)).getBitmap();
                }
                // Every pin is scaled to 60 by 60 pixels; the false flag turns off bilinear
                // filtering.
                Bitmap resizedMarker = Bitmap.createScaledBitmap(customMarker, 60, 60, false);

                // Define station latitude,longitude and add station pin to map
                LatLng position = new LatLng(Double.parseDouble(stations.get(i).get("Latitude")),Double.parseDouble(stations.get(i).get("Longitude")));
                // The snippet holds the index as text, e.g. "3" for the fourth station, and
                // getInfoWindow and onInfoWindowClick parse it back with Integer.parseInt to find
                // the row.
                Marker mrk =map.addMarker(new MarkerOptions().title(stations.get(i).get("Location")).snippet(String.valueOf(i)).position(position).icon(BitmapDescriptorFactory.fromBitmap(resizedMarker)));
                markers.put(i, mrk);
            }
        }

        // Define behaviour when a station pin is clicked
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                // The map calls this only when getInfoWindow returns null, and getInfoWindow
                // always returns a view, so this null is never used.
                return null;
            }

            // Returning a view here replaces the whole info window, frame included. The map draws
            // the view as a static image, so the button inside gets no clicks of its own; a tap
            // anywhere on the window goes to the OnInfoWindowClickListener below.
            @Override
            public View getInfoWindow(Marker marker) {
                // Setup station pin infoview
                View v = getLayoutInflater().inflate(R.layout.content_stations_info_window, null);
                TextView lblLocation = v.findViewById(R.id.lblLocation);
                TextView lblCode = v.findViewById(R.id.lblCode);
                TextView lblLat = v.findViewById(R.id.lblLat);
                TextView lblLng = v.findViewById(R.id.lblLng);
                TextView lblHeight = v.findViewById(R.id.lblHeight);
                TextView lblType = v.findViewById(R.id.lblType);
                Button btnSeeStation = v.findViewById(R.id.btnSeeStation);

                // Assign values to info view elements
                int stationIndex = Integer.parseInt(marker.getSnippet());
                // Coordinate_Latitude and Coordinate_Longitude are shown as stored; they are
                // separate columns from the Latitude and Longitude that place the pin.
                lblLocation.setText(stations.get(stationIndex).get("Location"));
                lblCode.setText(stations.get(stationIndex).get("Id"));
                lblLat.setText(stations.get(stationIndex).get("Coordinate_Latitude"));
                lblLng.setText(stations.get(stationIndex).get("Coordinate_Longitude"));
                lblHeight.setText(stations.get(stationIndex).get("Antenna_Height"));
                lblType.setText(stations.get(stationIndex).get("GNSS_Antenna"));

                // Style the 'SEE STATION' button
                GradientDrawable gds = new GradientDrawable();
                gds.setShape(GradientDrawable.RECTANGLE);
                // A light-green rectangle with a 1 pixel white border and 15 pixel rounded
                // corners.
                gds.setColor(Color.parseColor("#BAD490"));
                gds.setStroke(1, Color.WHITE);
                gds.setCornerRadius(15);

                // View.setBackground exists only from API 16 (JELLY_BEAN), so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    btnSeeStation.setBackgroundDrawable(gds);
                } else {
                    btnSeeStation.setBackground(gds);
                }

                return v;
            }
        });

        // When a station pin is clicked
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Send an event to the API
                int stationIndex = Integer.parseInt(marker.getSnippet());
                // The click is logged with the station's Id before the panorama screen opens.
                apiClient.logEvent("Station_Click","Id -> "+stations.get(stationIndex).get("Id"));
                // Open the station panorama view
                Intent intent = new Intent(StationsMapActivity.this, StationsPanoramaActivity.class);
                intent.putExtra("Location",stations.get(stationIndex).get("Location"));
                intent.putExtra("Id",stations.get(stationIndex).get("Id"));
                // "Yes" makes the panorama screen's back button return to this map rather than to
                // StationsActivity.
                intent.putExtra("FullViewMap","Yes");
                startActivity(intent);
            }
        });
    }

    /* Load stations from local SQLite database */
    private void loadStations(){
        // A new list on each call, so the markers that setupMap adds match only the rows read
        // here.
        stations = new ArrayList<HashMap<String, String>>();

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        // The method only reads, but it opens a writable handle, which is closed after the loop.
        database = dbHelper.getWritableDatabase();
        // The select order fixes the column indexes read below: 0 is Id, 3 and 4 are Latitude and
        // Longitude, 19 is Last_Updated. Adding or moving a column means renumbering the getString
        // calls. The Location sort also fixes each row's list index.
        String query = "SELECT  Id,Location,Health,Latitude,Longitude,Coordinate_Latitude,Coordinate_Longitude,Coordinate_Ellipsoidalht,Coordinate_X,Coordinate_Y,Coordinate_Z,Coordinate_Easting,Coordinate_Northing,GNSS_Receiver,GNSS_Antenna,IGS_Code,Antenna_Height,Measured_Up_To,Antenna_Installed_On,Last_Updated FROM `Sensors`  ORDER BY Location ASC";

        Cursor cursor = database.rawQuery(query, null );
        // moveToFirst returns false for an empty table, so stations stays empty and setupMap draws
        // no pins.
        if (cursor.moveToFirst()) {
            do {
                // Get station details
                HashMap<String, String> station = new HashMap<String, String>();
                station.put("Id", cursor.getString(0));
                station.put("Location", cursor.getString(1));
                station.put("Health", cursor.getString(2));
                station.put("Latitude", cursor.getString(3));
                station.put("Longitude", cursor.getString(4));
                station.put("Coordinate_Latitude", cursor.getString(5));
                station.put("Coordinate_Longitude", cursor.getString(6));
                station.put("Coordinate_Ellipsoidalht", cursor.getString(7));
                station.put("Coordinate_X", cursor.getString(8));
                station.put("Coordinate_Y", cursor.getString(9));
                station.put("Coordinate_Z", cursor.getString(10));
                station.put("Coordinate_Easting", cursor.getString(11));
                station.put("Coordinate_Northing", cursor.getString(12));
                station.put("GNSS_Receiver", cursor.getString(13));
                station.put("GNSS_Antenna", cursor.getString(14));
                station.put("IGS_Code", cursor.getString(15));
                station.put("Antenna_Height", cursor.getString(16));
                station.put("Measured_Up_To", cursor.getString(17));
                station.put("Antenna_Installed_On", cursor.getString(18));
                station.put("Last_Updated", cursor.getString(19));

                // Calculate distance of station from user's current location
                String distanceText = "";
                try {
                    // locationTracker is created in setupViews before getMapAsync, so it is set by
                    // the time the map calls back. Any failure below leaves distanceText empty.
                    if(locationTracker.canGetLocation()) {
                        // Get user's current location
                        Location currentLocation = new Location("");
                        currentLocation.setLatitude(locationTracker.getLatitude());
                        currentLocation.setLongitude(locationTracker.getLongitude());
                        // Get station location
                        Location stationLocation = new Location("");
                        // These are the same Latitude and Longitude columns that place the map
                        // pin.
                        stationLocation.setLatitude(Double.valueOf(cursor.getString(3)));
                        stationLocation.setLongitude(Double.valueOf(cursor.getString(4)));
                        // Calculate distance between user's current location and station location
                        double distance = currentLocation.distanceTo(stationLocation);
                        // distanceTo returns metres. Above 1000 m the value is shown in km with
                        // two decimals, e.g. 2345.6 m becomes "2.35 (km)", and the text is blanked
                        // above 800 km. Otherwise metres are shown, e.g. 512.34 gives "512.34
                        // (m)".
                        if (distance > 1000) {
                            distance = distance / 1000;
                            distanceText = String.format("%.2f", distance) + " (km)";
                            if (distance > 800) {
                                distanceText = "";
                            }
                        } else {
                            distanceText = String.format("%.2f", distance) + " (m)";
                            if (distance < 0) {
                                distanceText = "";
                            }
                        }
                    }
                }catch (Exception ex){
                    distanceText = "";
                }
                // Distance is stored with each row, but setupMap's info window does not display
                // it.
                station.put("Distance", distanceText);

                stations.add(station);
            } while (cursor.moveToNext());
        }

        // The cursor and database are closed before setupMap runs, so stations is the only source
        // for the markers and info windows.
        cursor.close();
        database.close();

        // Load stations on map
        setupMap();
    }

    /* Set up the view elements when the activity loads */
    private void setupViews(){
        // Initialse location tracker
        locationTracker = new GpsTracker(this);

        // Load the google map UI
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync returns at once; onMapReady gets the map later, and all tile, camera and
        // marker work waits for that call.
        mapFragment.getMapAsync(this);


        // When the 'BACK' button is clicked
        Button btnGoback = findViewById(R.id.btnClose);
        // Back starts StationsActivity without finishing this activity.
        btnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), StationsActivity.class);
                view.getContext().startActivity(intent);
            }
        });
    }

    /*
    * Render error dialog when something goes wrong.
    * */
    public void showErrorDialog(final String message){
        // Only the neutral OK button is added; its handler leaves for the home screen and finishes
        // this activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ACTION_MAIN with CATEGORY_HOME opens the device's home screen; finish
                        // then closes this screen.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                        finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Setup map
        map = googleMap;
        // MAP_TYPE_NONE turns off the built-in base map, so only the tile overlay added below is
        // drawn.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        map.setMaxZoomPreference(maxZoom);
        map.setMinZoomPreference(minZoom);

        // Create tile provider
        UrlTileProvider tileProvider = new UrlTileProvider(128, 128){
            // The map calls this for each tile it needs, at the 128 by 128 pixel size passed to
            // the constructor; e.g. x 3, y 5, zoom 12 gives the path 12/3/5.png. A null return
            // means no tile at that position.
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                //Define the URL pattern for the tile images
                String url = String.format(tileUrlTemplate, zoom, x, y);
                if(!checkTileExists(x,y,zoom)) {
                    return null;
                }
                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    // The checked exception is rethrown as an unchecked error, since only the
                    // fixed template and integer arguments form the URL.
                    throw new AssertionError(e);
                }
            }
            // Every tile is treated as available
            private boolean checkTileExists(int x, int y, int zoom) {
                return true;
            }
        };
        map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

        // Setup map boundaries
        LatLng northWest = new LatLng(1.556363, 103.549847);
        // The builder takes the minimum and maximum of the included points, so the bounds cover
        // both corners.
        LatLng southEast = new LatLng(1.199960, 104.099163);
        // The bounds limit only the camera's centre point; the visible edges of the map can still
        // extend past them.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northWest);
        builder.include(southEast);
        LatLngBounds bounds = builder.build();
        map.setLatLngBoundsForCameraTarget(bounds);

        // Center map on Singapore
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapCenterLatitude, mapCenterLongitude),defaultZoom));
        // Load stations to map
        loadStations();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must hold the map fragment and btnClose before setupViews looks them up.
        setContentView(R.layout.activity_map);
        // Setup view elements
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // the location updates end with this screen
        locationTracker.stopUsingGps();
        super.onDestroy();
    }

    /* Event handler for when the activity gets resumed */
    @Override
    protected void onResume() {
        super.onResume();

        // Stop the app from running on rooted/jailbroken devices
        DebugFlag debugFlag = new DebugFlag();
        // This check runs on every resume, not only on create; when isEnabled returns true, the
        // error dialog opens over the map.
        if(debugFlag.isEnabled(getApplicationContext())){
            showErrorDialog("This application is not supported on rooted devices.");
        }

    }

}
