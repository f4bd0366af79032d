/*
 * Shows a scrolling screen with a tiled map of stations at the top, a list of those stations below
 * it, and a navigation drawer. onCreate sets up the drawer and views and asks for the map. Once
 * onMapReady receives the map, it sets up tiles, zoom limits and camera bounds, then calls
 * loadStations. loadStations reads the Sensors table into stations, works out each row's distance
 * from the GpsTracker position, sorts the rows, and then builds the markers and the list. The
 * index into stations is the key they share: markers stores each Marker under it, each marker's
 * snippet holds it as text, and list row positions use it, so sorting has to finish before any
 * marker is added.
 */
package com.rallelio.sirent;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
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
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StationsActivity
 extends AppCompatActivity
  implements NavigationView.OnNavigationItemSelectedListener,
  OnMapReadyCallback
{

    /**
     * One map per station row, keyed by the SELECT column names plus the derived Distance (display
     * text) and DistanceMeter (plain number text); rebuilt on each loadStations call.
     */
    ArrayList<HashMap<String, String>> stations;
    /**
     * Opened and closed again within loadStations, so it stays open only while the query runs.
     */
    SQLiteDatabase database;

    /**
     * Created in setUpViews and stopped in onDestroy; loadStations reads its latitude and
     * longitude for the distance calculation.
     */
    GpsTracker locationHelper;
    // Google map
    private GoogleMap map;
    /**
     * Initial camera target and zoom; onMapReady applies them with moveCamera after setting the
     * camera bounds.
     */
    private static double centerLatitude = 1.338766;
    private static double centerLongitude = 103.834530;
    private static float initialZoom = 10;
    private static float minZoom = 10;
    /**
     * Derived from minZoom, so the allowed zoom range is 10 to 19; changing minZoom shifts both
     * ends.
     */
    private static float maxZoom = minZoom + 9;
    /**
     * Filled in by String.format with zoom, x and y, in that order, for each 128 by 128 tile.
     */
    private static String tileUrlFormat = "https://maps-c.onemap.sg/v3/Default/%d/%d/%d.png";

    SirentApplication appHelper = new SirentApplication();
    /**
     * Maps a station's index in stations to its map marker; the list click handler looks markers
     * up by row position with it.
     */
    HashMap<Integer, Marker> markers = new HashMap<Integer, Marker>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stations);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        setUpViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUpViews() {
        // Must exist before onMapReady fires, because loadStations reads the location from it for
        // every station.
        locationHelper = new GpsTracker(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, asynchronously, and that is where the stations get loaded.
        mapFragment.getMapAsync(this);

        final RelativeLayout mapLayout = findViewById(R.id.map_layout);
        final ScrollView scrollView = findViewById(R.id.ScrollView1);

        // Starts the page at its top, so the map is visible first.
        scrollView.smoothScrollTo(0, 0);

        LinearLayout zoomIndicator = findViewById(R.id.linear1);
        zoomIndicator.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the view: when scrolled down it jumps back to the top, and when at the
                // top it scrolls by the map layout's height to bring the list into view.
                if (scrollView.getScrollY() > 0)
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                else
                    scrollView.scrollTo(0, mapLayout.getHeight());
            }
        });

        // Fires on every scroll change, keeping the arrow image in step with the scroll position.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (scrollView != null)
                    updateScrollIndicator(StationsActivity.this);
            }
        });

        ImageView iv = findViewById(R.id.transparent_image);
        iv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The transparent image lies over the map, so this decides whether the ScrollView
                // or the map gets the drag gestures.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Stops the ScrollView from taking over the gesture, so dragging pans the
                        // map. Returning false leaves the event unconsumed, so it passes through
                        // to the map underneath.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Lets the ScrollView intercept touches again once the finger lifts;
                        // returning true consumes the lift.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    default:
                        return true;
                }

            }

        });

        Button mapView = findViewById(R.id.btnFullView);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the separate full-screen map activity.
                Intent myIntent = new Intent(view.getContext(), StationsMapActivity.class);
                view.getContext().startActivity(myIntent);
            }
        });
    }

    /**
     * Uses the btn_down drawable whenever the page is scrolled past its top and btn_up when it is
     * at the top; context is needed only to resolve the drawables.
     */
    private void updateScrollIndicator(Context context) {
        ScrollView scrollView = findViewById(R.id.ScrollView1);

        ImageView imgUp = findViewById(R.id.imgBtnUp);
        if (scrollView.getScrollY() > 0)
            imgUp.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_down));
        else
            imgUp.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_up));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        // the location updates end with this screen
        locationHelper.stopUsingGps();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume. A true result from isEnabled shows the error dialog, and its OK
        // button sends the user to the home screen and finishes this activity.
        DebugFlag jailbreakDetector = new DebugFlag();
        boolean isDeviceJailbroken = jailbreakDetector.isEnabled(
                getApplicationContext());

        if (isDeviceJailbroken) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The nav_login item is retitled only when logged in; otherwise the title is left
        // untouched.
        boolean isLogin = appHelper.isLoggedIn(this);

        if (isLogin) {
            // show logout
            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu m = navigationView.getMenu();
            MenuItem logout = m.findItem(R.id.nav_login);
            logout.setTitle("Logout");
        }
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        appHelper.onNavigationItemSelected(item, this);

        // The drawer closes after appHelper has handled the item, whatever the item was.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Called from loadStations after the sort, so adapter positions match indices in stations and
     * keys in markers.
     */
    private void populateStationList() {

        final ScrollView scrollView = findViewById(R.id.ScrollView1);
        StationsAdapter adapter = new StationsAdapter(this, stations);
        ListView lv = findViewById(R.id.listview);
        lv.setAdapter(adapter);

        //calculate the list height from the measured item heights
        int listHeight = 0;
        View listItem;
        int listWidth;
        // With UNSPECIFIED, the width value is only a hint and each row reports its
        // natural height.
        listWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.UNSPECIFIED);
        listItem = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row returned by each call is passed back in for the next one, so the adapter may
            // reuse one view for measuring every row.
            listItem = adapter.getView(i, listItem, lv);
            if (i == 0) {
                // Gives the first row explicit layout params with a wrapped height before it is
                // measured.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        listWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // An UNSPECIFIED height spec lets the row measure its full wrapped height.
            listItem.measure(listWidth, View.MeasureSpec.UNSPECIFIED);
            listHeight += listItem.getMeasuredHeight();
            if (i == adapter.getCount() - 1) {
                listHeight += listItem.getMeasuredHeight();
            }
        }
        // Setting the summed height makes the ListView tall enough to show every row, so the outer
        // ScrollView does all the scrolling instead of the list.
        ViewGroup.LayoutParams par = lv.getLayoutParams();
        par.height = listHeight;
        lv.setLayoutParams(par);
        lv.requestLayout();

        // Row positions are indices into stations because the list uses the same sorted list as
        // the markers.
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                Marker marker = markers.get(position);
                if (marker != null) {
                    // Scrolls back to the top so the map is in view before the camera moves.
                    scrollView.smoothScrollTo(0, 0);
                    appHelper.logEvent("Click", "Location -> " + stations.get(position).get("Location"));
                    LatLng latLng = new LatLng(Double.parseDouble(stations.get(position).get("Latitude")),
                            Double.parseDouble(stations.get(position).get("Longitude")));

                    // Recentres on the station but keeps the current zoom level.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, map.getCameraPosition().zoom));
                    marker.showInfoWindow();
                }
            }
        });

        // Lets the ScrollView take focus ahead of its children, so focus does not go first to the
        // ListView inside it.
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

    }

    private void loadStations() {
        // Starts a new list, so a repeated call does not keep rows from a previous load.
        stations = new ArrayList<HashMap<String, String>>();

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        database = dbHelper.getWritableDatabase();
        // The cursor reads columns by index below (0 for Id through 19 for Last_Updated), so this
        // SELECT order must stay in step with those getString calls. ORDER BY Location gives the
        // alphabetical order that the later stable sort keeps among equal distances.
        Cursor dbresult = database.rawQuery("SELECT  " +
                "Id," +
                "Location," +
                "Health," +
                "Latitude," +
                "Longitude," +
                "Coordinate_Latitude," +
                "Coordinate_Longitude," +
                "Coordinate_Ellipsoidalht," +
                "Coordinate_X," +
                "Coordinate_Y," +
                "Coordinate_Z," +
                "Coordinate_Easting," +
                "Coordinate_Northing," +
                "GNSS_Receiver," +
                "GNSS_Antenna," +
                "IGS_Code," +
                "Antenna_Height," +
                "Measured_Up_To," +
                "Antenna_Installed_On," +
                "Last_Updated" +
                " FROM `Sensors`  ORDER BY Location ASC", null);

        // An empty table skips the loop and leaves stations empty, which populateMap and the list
        // both accept.
        if (dbresult.moveToFirst()) {
            do {
                HashMap<String, String> s = new HashMap<String, String>();
                s.put("Id", dbresult.getString(0));
                s.put("Location", dbresult.getString(1));
                s.put("Health", dbresult.getString(2));
                s.put("Latitude", dbresult.getString(3));
                s.put("Longitude", dbresult.getString(4));
                s.put("Coordinate_Latitude", dbresult.getString(5));
                s.put("Coordinate_Longitude", dbresult.getString(6));
                s.put("Coordinate_Ellipsoidalht", dbresult.getString(7));
                s.put("Coordinate_X", dbresult.getString(8));
                s.put("Coordinate_Y", dbresult.getString(9));
                s.put("Coordinate_Z", dbresult.getString(10));
                s.put("Coordinate_Easting", dbresult.getString(11));
                s.put("Coordinate_Northing", dbresult.getString(12));
                s.put("GNSS_Receiver", dbresult.getString(13));
                s.put("GNSS_Antenna", dbresult.getString(14));
                s.put("IGS_Code", dbresult.getString(15));
                s.put("Antenna_Height", dbresult.getString(16));
                s.put("Measured_Up_To", dbresult.getString(17));
                s.put("Antenna_Installed_On", dbresult.getString(18));
                s.put("Last_Updated", dbresult.getString(19));

                // Both default to empty; the branches below replace Distance with text, while
                // DistanceMeter stays empty unless a distance is actually computed.
                String distance = "";
                String distanceMeter = "";
                try {
                    // Any exception here, including a Latitude or Longitude string that does not
                    // parse, falls to the catch and sets the no gps message for that station only.
                    if (locationHelper.canGetLocation() ) {
                        Location startPoint=new Location("");
                        startPoint.setLatitude(locationHelper.getLatitude());
                        startPoint.setLongitude(locationHelper.getLongitude());

                        Location endPoint=new Location("");
                        endPoint.setLatitude(Double.valueOf(dbresult.getString(3)));
                        endPoint.setLongitude(Double.valueOf(dbresult.getString(4)));

                        // distanceTo gives the distance in metres between the device position and
                        // the station.
                        double dis = startPoint.distanceTo(endPoint);

                        // Above 1000 m the text switches to kilometres with two decimals: 1534.2 m
                        // becomes 1.53 (km), and the default locale decides the decimal separator.
                        if(dis >1000.0){
                            distance = String.format("%.2f",(dis/1000.0)) + " (km)";
                            // Distances over 800 km, for example 850000 m, become 850 km and are
                            // shown as a boundary message instead of a number.
                            if(dis/1000.0 > 800)
                                distance = "gps exceeds singapore boundary";
                        } else {
                            distance = String.format("%.2f",dis) + " (m)";
                            if(dis<0)
                                distance = "no gps available";
                        }

                        // Locale.US always writes a dot as the decimal separator, so
                        // Double.valueOf in the comparator can parse it on any device: 1534.2 m
                        // gives 1534.20.
                        distanceMeter = String.format(Locale.US, "%.2f",dis);
                    }
                    else {
                        // DistanceMeter stays empty here, so the comparator treats this station as
                        // having no known distance.
                        distance = "no gps available";
                    }
                } catch (Exception ex) {
                    distance = "no gps available";
                }
                s.put("Distance", distance);
                s.put("DistanceMeter", distanceMeter);

                stations.add(s);
            } while (dbresult.moveToNext());
        }
        // Both are closed before the sort and UI steps, so nothing after this point touches the
        // database.
        dbresult.close();
        database.close();

        // Orders the station maps by the numeric value stored under sortKey.
        class DistanceComparator implements Comparator<Map<String, String>> {
            private final String sortKey;

            DistanceComparator(final String sortKey) {
                this.sortKey = sortKey;
            }

            // stations without a known distance are sorted last
            private Double parseDistance(String value) {
                // A missing key or empty text, like the empty DistanceMeter set when there is no
                // location, maps to Double.MAX_VALUE.
                if (value == null) {
                    return Double.MAX_VALUE;
                }
                try {
                    return Double.valueOf(value);
                } catch (NumberFormatException ex) {
                    return Double.MAX_VALUE;
                }
            }

            @Override
            public int compare(Map<String, String> left, Map<String, String> right) {
                Double leftValue = parseDistance(left.get(sortKey));
                Double rightValue = parseDistance(right.get(sortKey));
                // Values compare as truncated whole metres, so 12.3 and 12.9 count as equal.
                // Collections.sort is stable, so equal entries keep the alphabetical query order.
                // Double.MAX_VALUE narrows to Integer.MAX_VALUE, which places unknown distances
                // last.
                return Integer.compare(leftValue.intValue(), rightValue.intValue());
            }
        }

        // The sort has to run before populateMap, because marker snippets and markers keys record
        // each station's index at that moment.
        Collections.sort(stations, new DistanceComparator("DistanceMeter"));

        // map is non-null here only because loadStations is called from onMapReady after map has
        // been assigned.
        populateMap();
        populateStationList();
    }

    private void populateMap() {
        // setMyLocationEnabled needs location permission granted at runtime, so the blue location
        // dot is turned on only when coarse location is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        // The dot stays visible, but the button that recentres on it is hidden.
        map.getUiSettings().setMyLocationButtonEnabled(false); // disables my location button

        if(stations.size()>0)
        {
            for(int i=0; i< stations.size(); i++){

                Bitmap icon;
                // A Health value of working gets the green pin; every other value gets the yellow
                // pin, since both remaining branches load pin_yellow.
                String state = stations.get(i).get("Health");

                if(state.equals("working")){
                    icon = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_green)).getBitmap();
                } else {
                    if(state.equals("intermittent")){
                        icon = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_yellow)).getBitmap();
                    } else {
                        icon = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_yellow)).getBitmap();
                    }
                }

                // Scales each pin to 60 by 60 pixels without filtering before it becomes a marker
                // icon.
                Bitmap icon_small = Bitmap.createScaledBitmap(icon, 60, 60, false);
                LatLng latLng = new LatLng(Double.parseDouble(stations.get(i).get("Latitude")),
                        Double.parseDouble(stations.get(i).get("Longitude")));

                // The snippet holds the station's index as text, not content for display; both
                // info window callbacks parse it back to find the row.
                MarkerOptions markerOption = new MarkerOptions()
                        .title(stations.get(i).get("Location"))
                        .snippet(String.valueOf(i))
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(icon_small));

                Marker locationMarker = map.addMarker(markerOption);
                // Uses the same index as the snippet, so a list row at position i finds its marker
                // here.
                markers.put(i, locationMarker);
            }
        }

        // getInfoWindow returns a complete view, so the map uses it for the whole window and
        // getInfoContents returning null is never reached for these markers.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // Inflated again for every marker whose window opens; the map draws it as a static
                // image.
                View v = getLayoutInflater().inflate(R.layout.content_stations_info_window, null);

                TextView lblLocation = v.findViewById(R.id.lblLocation);
                TextView lblCode = v.findViewById(R.id.lblCode);
                TextView lblLat = v.findViewById(R.id.lblLat);
                TextView lblLng = v.findViewById(R.id.lblLng);
                TextView lblHeight = v.findViewById(R.id.lblHeight);
                TextView lblType = v.findViewById(R.id.lblType);

                Button button = v.findViewById(R.id.btnSeeStation);

                // Recovers the stations index from the snippet written in populateMap.
                int position = Integer.parseInt(marker.getSnippet());
                lblLocation.setText(stations.get(position).get("Location"));
                lblCode.setText(stations.get(position).get("Id"));
                lblLat.setText(stations.get(position).get("Coordinate_Latitude"));
                lblLng.setText(stations.get(position).get("Coordinate_Longitude"));
                lblHeight.setText(stations.get(position).get("Antenna_Height"));
                lblType.setText(stations.get(position).get("GNSS_Antenna"));

                // Green rounded rectangle with a 1 px white border for the button inside the
                // window.
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(Color.parseColor("#BAD490"));
                gd.setStroke(1, Color.WHITE);
                gd.setCornerRadius(15);

                // setBackground exists only from API 16 (Jelly Bean), so older versions use the
                // earlier setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    button.setBackgroundDrawable(gd);
                else button.setBackground(gd);

                return v;
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // An info window is drawn as an image, so the button in it cannot receive its own
                // clicks; a tap anywhere on the window lands here.
                int position = Integer.parseInt(marker.getSnippet());

                appHelper.logEvent("Station_Click", "Id -> " + stations.get(position).get("Id"));

                // Passes the station's Location and Id, plus FullViewMap set to No, to the
                // panorama screen.
                Intent myIntent = new Intent(StationsActivity.this, StationsPanoramaActivity.class);
                myIntent.putExtra("Location", stations.get(position).get("Location"));
                myIntent.putExtra("Id", stations.get(position).get("Id"));
                myIntent.putExtra("FullViewMap", "No");
                StationsActivity.this.startActivity(myIntent);
            }
        });
    }


    /**
     * The OK button closes the dialog, opens the home screen in a new task and then finishes this
     * activity.
     */
    public void showErrorDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ACTION_MAIN with CATEGORY_HOME targets the launcher;
                        // FLAG_ACTIVITY_NEW_TASK starts it outside this app's task.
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
        map = googleMap;
        // MAP_TYPE_NONE turns off the base map, so only the tile overlay added below is drawn.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        // Limits zooming to the 10 to 19 range that the tile source is asked for.
        map.setMaxZoomPreference(maxZoom);
        map.setMinZoomPreference(minZoom);

        // Tiles are requested at 128 by 128 pixels; getTileUrl builds each tile's address from the
        // format string.
        TileProvider tileProvider = new UrlTileProvider(128, 128) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                String s = String.format(tileUrlFormat, zoom, x, y);
                // Returning null here means no URL is requested for that tile.
                if (!isTileValid(x, y, zoom)) {
                    return null;
                }
                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    // A URL that cannot be formed is turned into an unchecked AssertionError
                    // rather than being skipped.
                    throw new AssertionError(e);
                }
            }

            private boolean isTileValid(int x, int y, int zoom) {

                return true;
            }
        };
        map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(tileProvider));

        //keep the camera target within singapore
        LatLng northWest = new LatLng(1.556363, 103.549847);
        LatLng southEast = new LatLng(1.199960, 104.099163);

        // The builder takes both corners in either order and builds the smallest box that contains
        // them.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(northWest);
        boundsBuilder.include(southEast);

        LatLngBounds bounds = boundsBuilder.build();

        // Limits where the camera centre can go; the user can still see past the box edges at low
        // zoom.
        map.setLatLngBoundsForCameraTarget(bounds);

        // Moves to the starting view without animation, inside the bounds set above.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude, centerLongitude), initialZoom));

        // Runs last so that map is ready for populateMap and the location helper has already been
        // created in setUpViews.
        loadStations();
    }
}
