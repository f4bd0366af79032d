/*
 * Shows live VRS entries from a server as markers on a tiled map and as a distance-sorted list
 * below it, both inside one scrolling screen. onCreate builds the drawer and calls setupViews,
 * which starts the location tracker and requests the map; onMapReady sets up the tile overlay and
 * camera limits and only then starts FetchVrsTask, so map is set before any marker code runs. The
 * task posts an auth key on a worker thread and passes the body back to the UI thread. There,
 * parseVrsResponse fills and sorts vrsEntries, then setupMarkers and populateList build markers
 * and rows from that same order. Each marker's list position is stored in its snippet and in
 * markersByIndex, which is how info windows and list clicks find their entry.
 */
package com.rallelio.sirent;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VRSActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    /**
     * Shared helper for login state, event logging, the API base URL, the host header and the auth
     * key and query-string builders used by the fetch.
     */
    SirentApplication session = new SirentApplication();
    ProgressBar loadingBar;
    GpsTracker locationTracker;
    /**
     * One string map per server entry, in sorted order; list positions, marker snippets and
     * markersByIndex keys all index into it. It is null until the first parse and is replaced
     * whole on each parse.
     */
    ArrayList<HashMap<String, String>> vrsEntries;

    /**
     * Keyed by position in vrsEntries; entries with an empty latitude or longitude have no key, so
     * a lookup returns null for them.
     */
    HashMap<Integer, Marker> markersByIndex = new HashMap<>();

    /**
     * Null until onMapReady runs; every use of it happens after that callback.
     */
    private GoogleMap map;

    private static final double centerLat = 1.3387660;
    private static final double centerLng = 103.8345300;
    private static final float minZoom = 10f;
    private static final float maxZoom = 19f;
    /**
     * defaultZoom equals minZoom, so both the first view and a list click show the map fully
     * zoomed out.
     */
    private static final float defaultZoom = 10f;

    /**
     * The three %d slots are filled with zoom, x and y, in that order, by getTileUrl.
     */
    private static String tileUrlFormat = "https://maps-c.onemap.sg/v3/Default/%d/%d/%d.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if user already logged in
        if (!session.isLoggedIn(this)) {
            // not logged in
            Intent intent = new Intent(this, LoginActivity.class);
            // The activity is not finished here, so the layout below is still built and this
            // screen stays behind the login screen.
            startActivity(intent);
        }

        setContentView(R.layout.activity_vrs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Runs after setContentView because it looks up views from that layout.
        setupViews();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only the title changes; the item keeps its id, so selecting it still goes through the
        // same navigation handler.
        if (session.isLoggedIn(this)) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_login).setTitle("Logout");
        }

        return true;
    }

    /**
     * Rebuilds vrsEntries from the JSON body, adds a display label and a distance from the device
     * to each entry, sorts by distance, then draws markers and the list. A null body skips
     * everything, including the finally block, so the map and list stay as they were.
     */
    private void parseVrsResponse(String responseString) {
        vrsEntries = new ArrayList<>();

        if (responseString != null) {
            try {
                JSONObject jsonRootObject = new JSONObject(responseString);

                // Success arrives as a string; any value other than 1 leaves vrsEntries empty, and
                // the finally block then draws an empty list with a count of 0.
                int success = Integer.parseInt(jsonRootObject.getString("Success"));

                if (success == 1) {
                    JSONArray jsonArray = jsonRootObject.getJSONArray("VRSLive");

                    // looping through response array
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // adding each child node to HashMap key => value
                            HashMap<String, String> map = new HashMap<>();

                            map.put("LoginName", jsonObject.getString("LoginName"));
                            map.put("Organization", jsonObject.getString("Organization"));
                            map.put("LogTimeLocal", jsonObject.getString("LogTimeLocal"));
                            map.put("Latitude", jsonObject.getString("Latitude"));
                            map.put("Longitude", jsonObject.getString("Longitude"));
                            map.put("Height", jsonObject.getString("Height"));
                            map.put("Satellites", jsonObject.getString("Satellites"));
                            map.put("PDOP", jsonObject.getString("PDOP"));
                            map.put("SolutionType", jsonObject.getString("SolutionType"));

                            String solutionTypeDesc = "";

                            // Codes without a label here leave the description empty; a
                            // non-numeric code throws and ends the loop through the catch below.
                            switch(Integer.parseInt(jsonObject.getString("SolutionType"))) {
                                case 1:
                                    solutionTypeDesc = "Single-Point";
                                    break;
                                case 2:
                                    solutionTypeDesc = "DGPS";
                                    break;
                                case 3:
                                    break;
                                case 4:
                                    solutionTypeDesc = "RTK Fix";
                                    break;
                                case 5:
                                    solutionTypeDesc = "RTK Float";
                                    break;
                                default:
                            }

                            map.put("SolutionTypeDesc", solutionTypeDesc);

                            String distance = "no gps available";
                            String distanceMeter = "";

                            // When no fix is available, Distance keeps its text and DistanceMeter
                            // stays empty.
                            if (locationTracker.canGetLocation()) {
                                Location currentLocation = new Location("");
                                currentLocation.setLatitude(locationTracker.getLatitude());
                                currentLocation.setLongitude(locationTracker.getLongitude());

                                Location destinationLatLng = new Location("");
                                destinationLatLng.setLatitude(Double.valueOf(jsonObject.getString("Latitude")));
                                destinationLatLng.setLongitude(Double.valueOf(jsonObject.getString("Longitude")));

                                double distanceInMeter = currentLocation.distanceTo(destinationLatLng);

                                // Example: 1500 m gives "1.50 (km)", 900000 m is 900 km, over 800,
                                // so the text is replaced, and 350.456 m gives "350.46 (m)".
                                if (distanceInMeter > 1000.0) {
                                    distance = String.format("%.2f", (distanceInMeter / 1000.0));
                                    distance += " (km)";

                                    if ((distanceInMeter / 1000.0) > 800) {
                                        distance = "gps exceeds singapore boundary";
                                    }
                                } else {
                                    distance = String.format("%.2f", distanceInMeter);
                                    distance += " (m)";

                                    if (distanceInMeter < 0) {
                                        distance = "no gps available";
                                    }
                                }

                                // Formatted with Locale.US so the comparator's Double.valueOf can
                                // read it even where the device locale uses a decimal comma.
                                distanceMeter = String.format(Locale.US, "%.2f", distanceInMeter);
                            }

                            map.put("Distance", distance);
                            map.put("DistanceMeter", distanceMeter);

                            // adding to entry list
                            vrsEntries.add(map);

                            session.logEvent("GetVRS->Data", "Name -> " + jsonObject.getString("LoginName"));
                        }

                        // Compares the whole-metre part only: 350.46 and 350.90 both become 350
                        // and compare equal, and Collections.sort is stable, so such entries keep
                        // their server order.
                        class DistanceComparator implements Comparator<Map<String, String>> {
                            private final String key;

                            public DistanceComparator(String key) {
                                this.key = key;
                            }

                            public int compare(Map<String, String> first, Map<String, String> second) {
                                Double firstValue = Double.valueOf(first.get(key));
                                Double secondValue = Double.valueOf(second.get(key));
                                return Integer.compare(firstValue.intValue(), secondValue.intValue());
                            }
                        }

                        // Sorting happens before setupMarkers runs in the finally block, so the
                        // marker snippets and markersByIndex keys match the sorted list positions.
                        Collections.sort(vrsEntries, new DistanceComparator("DistanceMeter"));
                    }
                }
            } catch (Exception ex) {
                session.logEvent("GetWeather", "Error -> " + ex.getMessage());
            } finally {
                // Runs after a parse error too, so the map and list show whatever entries were
                // added before the failure.
                setupMarkers();

                populateList();
            }
        }
    }

    /**
     * Called on every scroll change; the icon is btn_down once the view has moved away from the
     * top and btn_up at the top, matching what a tap on the scroller button will do.
     */
    private void updateScrollButton(Context context) {
        ScrollView scrollView = findViewById(R.id.ScrollView1);

        ImageView imgUp = findViewById(R.id.imgBtnUp);
        if (scrollView.getScrollY() > 0) {
            imgUp.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_down));
        } else {
            imgUp.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_up));
        }
    }

    /**
     * Adds one marker per entry that has coordinates and sets an info window that reads its data
     * back from vrsEntries by the marker's index.
     */
    private void setupMarkers() {
        // The my-location dot appears only when coarse location is already granted; its button
        // stays hidden either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        map.getUiSettings().setMyLocationButtonEnabled(false);

        if (vrsEntries.size() > 0) {
            for(int i = 0;i < vrsEntries.size();i++) {
                // an entry with an empty latitude or longitude gets no marker
                if (vrsEntries.get(i).get("Latitude").isEmpty() || vrsEntries.get(i).get("Longitude").isEmpty()) {
                    continue;
                }

                Drawable pin = getResources().getDrawable(R.drawable.pin_green);

                int sx = 60;
                int sy = 60;

                BitmapDrawable bitmapdraw = (BitmapDrawable)pin;
                Bitmap b = bitmapdraw.getBitmap();
                // Each pin is scaled to a 60 by 60 pixel bitmap, without filtering, before it
                // becomes the marker icon.
                Bitmap smallMarker = Bitmap.createScaledBitmap(b, sx, sy, false);

                LatLng latlng = new LatLng(Double.parseDouble(vrsEntries.get(i).get("Latitude")), Double.parseDouble(vrsEntries.get(i).get("Longitude")));
                // The snippet holds the index i as text, which getInfoWindow parses back to find
                // the entry.
                Marker marker = map.addMarker(new MarkerOptions()
                        .title(vrsEntries.get(i).get("Location"))
                        .snippet(String.valueOf(i))
                        .position(latlng)
                        .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)));

                this.markersByIndex.put(i, marker);
            }
        }

        // Google Maps calls getInfoWindow first and uses getInfoContents only when that returns
        // null, so the inflated layout here becomes the whole window.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                View myContentsView = getLayoutInflater().inflate(R.layout.content_vrs_info_window, null);

                TextView txtVrsOrg = myContentsView.findViewById(R.id.lblOrg);
                TextView txtVrsLoginName = myContentsView.findViewById(R.id.lblLogin);
                TextView txtVrsTime = myContentsView.findViewById(R.id.lblTime);
                TextView txtVrsLatitude = myContentsView.findViewById(R.id.lblLat);
                TextView txtVrsLongitude = myContentsView.findViewById(R.id.lblLng);
                TextView txtVrsHeight = myContentsView.findViewById(R.id.lblHeight);
                TextView txtVrsSatellites = myContentsView.findViewById(R.id.lblSatelites);
                TextView txtVrsPDOP = myContentsView.findViewById(R.id.lblPDOP);
                TextView txtVrsSolutionTypeDesc = myContentsView.findViewById(R.id.lblQuality);

                // the marker carries its list index as text
                int markerIndex = Integer.parseInt(marker.getSnippet());

                // Keeps the text from the twelfth character on; an empty log time gives an empty
                // label.
                String mapTime = (vrsEntries.get(markerIndex).get("LogTimeLocal").length() > 0)
                        ? vrsEntries.get(markerIndex).get("LogTimeLocal").substring(11)
                        : "";

                String[] mapCoord = new String [2];
                mapCoord[0] = "";
                mapCoord[1] = "";

                String coords = "";

                // Example: 1.338766, 103.83453 gives about 1°20'19.56"N  ,103°50'4.31"E , which
                // splits into the latitude half and the longitude half. If either coordinate is
                // empty, both labels stay empty.
                if ((vrsEntries.get(markerIndex).get("Latitude").length() > 0) && (vrsEntries.get(markerIndex).get("Longitude").length() > 0)) {
                    coords = formatCoordinates(Double.valueOf(vrsEntries.get(markerIndex).get("Latitude")), Double.valueOf(vrsEntries.get(markerIndex).get("Longitude")));
                    // Splits on the comma that formatCoordinates puts after the latitude's two
                    // trailing spaces; the seconds may hold a decimal comma.
                    mapCoord = coords.split("(?<=  ),");
                }

                // Html.fromHtml turns entities and tags in the organization name into plain text.
                txtVrsOrg.setText(Html.fromHtml(vrsEntries.get(markerIndex).get("Organization")).toString());
                txtVrsLoginName.setText(vrsEntries.get(markerIndex).get("LoginName"));
                txtVrsTime.setText(mapTime);
                txtVrsLatitude.setText(mapCoord[0]);
                txtVrsLongitude.setText(mapCoord[1]);
                txtVrsHeight.setText(vrsEntries.get(markerIndex).get("Height"));
                txtVrsSatellites.setText(vrsEntries.get(markerIndex).get("Satellites"));
                txtVrsPDOP.setText(vrsEntries.get(markerIndex).get("PDOP"));
                txtVrsSolutionTypeDesc.setText(vrsEntries.get(markerIndex).get("SolutionTypeDesc"));

                return myContentsView;
            }
        });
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

        // refuse to run on rooted devices
        if (new DebugFlag().isEnabled(getApplicationContext())) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }

    /**
     * The OK button sends the user to the home screen and finishes this activity, so this screen
     * is left behind.
     */
    public void showErrorDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK is set on the home intent so the launcher opens in its own task
                        // rather than in this one.
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);

                        finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen once the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // handle navigation view item clicks here.
        session.onNavigationItemSelected(item, this);

        // The drawer closes after every item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // With no base map type, only the tile overlay below is drawn.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        map.setMaxZoomPreference(maxZoom);
        map.setMinZoomPreference(minZoom);

        // Tiles are requested at 128 by 128 pixels; isTileAvailable returns true for every tile,
        // so every request gets a URL.
        UrlTileProvider tileProvider = new UrlTileProvider(128, 128) {
            private boolean isTileAvailable(int x, int y, int zoom) {
                return true;
            }

            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                // Example: zoom 12, x 3230, y 2030 fill the template as 12/3230/2030.
                String s = String.format(tileUrlFormat, zoom, x, y);

                if (!isTileAvailable(x, y, zoom)) {
                    return null;
                }

                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };

        map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(tileProvider));

        // LatLngBounds.Builder keeps the min and max of all included points. The box therefore
        // spans latitudes 1.199960 to 1.556363 and longitudes 103.549847 to 104.099163.
        final LatLng northWest = new LatLng(1.556363, 103.549847);
        final LatLng southEast = new LatLng(1.199960, 104.099163);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northWest);
        builder.include(southEast);
        LatLngBounds bounds = builder.build();

        map.setLatLngBoundsForCameraTarget(bounds);
        // The camera target is kept inside the bounds above, and zoom is limited to the range from
        // minZoom to maxZoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLng), defaultZoom));

        // Started only here so setupMarkers, which the fetch leads to, always finds map set.
        new FetchVrsTask().execute();
    }

    ////////////////////////////////////////////////////////////////////
    //                      Private methods                           //
    ////////////////////////////////////////////////////////////////////

    private String formatCoordinates(double latitude, double longitude) {
        // Builds text like 1°20'19.56"N  ,103°50'4.31"E from Location.convert's colon-separated
        // degrees, minutes and seconds; the sign is dropped through Math.abs and shown instead as
        // N, S, E or W.
        String latSeconds = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
        StringBuilder coordBuilder = new StringBuilder();

        String[] latSplit = latSeconds.split(":");
        coordBuilder.append(latSplit[0]);
        coordBuilder.append("°");
        coordBuilder.append(latSplit[1]);
        coordBuilder.append("'");
        coordBuilder.append(latSplit[2]);
        coordBuilder.append("\"");
        // Negative latitude is south and anything else north; zero counts as north.
        coordBuilder.append((latitude<0)?"S ":"N ");
        coordBuilder.append(" ");
        // The info window splits on this comma, the one that follows two spaces, so a decimal
        // comma in the seconds stays in its half.
        coordBuilder.append(",");

        String longSeconds = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);
        String[] longSplit = longSeconds.split(":");
        coordBuilder.append(longSplit[0]);
        coordBuilder.append("°");
        coordBuilder.append(longSplit[1]);
        coordBuilder.append("'");
        coordBuilder.append(longSplit[2]);
        coordBuilder.append("\"");
        coordBuilder.append((longitude<0)?"W ":"E ");

        return coordBuilder.toString();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        loadingBar = findViewById(R.id.loading);

        // Created before the map is requested, so it already exists when parseVrsResponse asks it
        // for a location.
        locationTracker = new GpsTracker(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is delivered later on the UI thread; nothing touches map until then.
        mapFragment.getMapAsync(this);

        RelativeLayout mapLayout = findViewById(R.id.map_layout);
        final ScrollView scrollView = findViewById(R.id.ScrollView1);

        // Posted so the scroll to the top runs after the first layout pass has set child sizes.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        LinearLayout btnScroller = findViewById(R.id.linear1);
        btnScroller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap jumps to the top when scrolled and otherwise scrolls down by the map
                // block's height, past the map to the list.
                if (scrollView.getScrollY() > 0) {
                    // already scrolled down, scroll up
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                } else {
                    // on top, scroll to bottom
                    scrollView.scrollTo(0, mapLayout.getHeight());
                }
            }
        });

        ViewTreeObserver observer = scrollView.getViewTreeObserver();

        // The null check is always true for this final local; the callback fires on every scroll
        // change in the window, not only this ScrollView's.
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if(scrollView != null){
                    updateScrollButton(VRSActivity.this);
                }
            }
        });

        ImageView transparentImageView = findViewById(R.id.transparent_image);

        // The transparent image lies over the map; blocking the ScrollView's intercept during down
        // and move lets map drags pan the map instead of scrolling the page, and returning false
        // passes the touch on to the map.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    default:
                        return true;
                }
            }
        });

        Button btnFullView = findViewById(R.id.btnFullView);
        btnFullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens VRSMapActivity as a new screen on top of this one.
                Intent intent = new Intent(view.getContext(), VRSMapActivity.class);
                view.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Puts a VrsListAdapter on vrsEntries and sets the ListView's height to the measured total of
     * its rows, so the outer ScrollView scrolls the whole page. Row clicks then move the map to
     * the entry's marker.
     */
    private void populateList() {
        final ScrollView scrollView = findViewById(R.id.ScrollView1);

        TextView lblOnlineCount = findViewById(R.id.lblOnlineCount);
        // The count includes entries without coordinates, which have no marker.
        lblOnlineCount.setText("online users: " + vrsEntries.size());

        VrsListAdapter adapter = new VrsListAdapter(VRSActivity.this, vrsEntries);

        ListView listView = findViewById(R.id.listview);
        // Assign adapter to ListView
        listView.setAdapter(adapter);

        int totalHeight = 0;
        // The list's current width goes into an UNSPECIFIED spec, so each row is measured without
        // a width limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View mView = null;

        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row view is passed back as the reuse view, so one view is measured for
            // every row.
            mView = adapter.getView(i, mView, listView);

            if (i == 0) {
                mView.setLayoutParams(new     ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += mView.getMeasuredHeight();

            if (i == (adapter.getCount() - 1)) {
                totalHeight += mView.getMeasuredHeight();
            }
        }

        // set listview full height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The ListView is given the full summed height, so it does not scroll by itself inside the
        // ScrollView.
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Returns null for entries without coordinates, so clicking them does nothing.
                Marker marker = markersByIndex.get(position);

                if (marker != null) {
                    scrollView.smoothScrollTo(0, 0);

                    session.logEvent("Click", "LoginName -> " + vrsEntries.get(position).get("LoginName") + " (" + vrsEntries.get(position).get("SolutionTypeDesc") + ")");

                    LatLng latlng = new LatLng(Double.parseDouble(vrsEntries.get(position).get("Latitude")), Double.parseDouble(vrsEntries.get(position).get("Longitude")));
                    // Centers on the entry at defaultZoom, which is the minimum zoom, then opens
                    // its info window.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, defaultZoom));

                    marker.showInfoWindow();
                }
            }
        });

        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Runs the fetch on AsyncTask's worker thread; the UI work is posted back with runOnUiThread,
     * so onPostExecute has nothing left to do.
     */
    private class FetchVrsTask extends AsyncTask<String, Void, Void> {
        String responseBody;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Parsing and drawing are posted to the UI thread from inside this call, so they may
            // run before or after this returns.
            fetchVrsData();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        private void fetchVrsData() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread because this method runs on the worker thread.
                    loadingBar.setVisibility(View.VISIBLE);
                }
            });

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            responseBody = null;
            HttpURLConnection urlConnection = null;

            try {
                // The endpoint is listvrslive under the session's API base URL, and the Host
                // header is set from the session.
                String postUrl = session.getApiBaseUrl() + "listvrslive";
                URL url = new URL(postUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setReadTimeout(10000);
                // Connecting may take up to 15 seconds and each read up to 10 seconds; a timeout
                // throws, goes to the catch, and leaves responseBody null.
                urlConnection.setConnectTimeout(15000);

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Host", session.getHost());
                urlConnection.setRequestMethod("POST");

                HashMap<String, String> postDataParams = new HashMap<>();
                // The body is the form string that session.buildQueryString makes from this single
                // AuthKey parameter.
                postDataParams.put("AuthKey", session.buildAuthKey());

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(session.buildQueryString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                // Any status other than 200 leaves responseBody null, and the parse then changes
                // nothing.
                final int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder result = new StringBuilder();

                    String line;

                    // Lines are joined without separators, which is fine for JSON, but any
                    // newlines inside string values are lost.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    responseBody = result.toString();

                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                session.logEvent("RequestJSON", "Error -> " + ex.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Runs in the finally block, so the loading bar is hidden after success, a failed
                // status or an exception alike.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        session.logEvent("RequestJSON", "Completed!");

                        parseVrsResponse(responseBody);

                        loadingBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
