/*
 * Shows the cached two-hour forecast per area as pins on a OneMap map and as a tappable list below
 * it, inside the shared drawer layout. onCreate sets up the toolbar, drawer and map request.
 * onMapReady applies the shared tile set-up, then loadWeatherData reads the Weather table sorted
 * by name and runs drawMarkers and setupList in that order. weatherRecords is the shared state:
 * list position, marker snippet and markerMap key are all its index. That shared index lets a list
 * tap find its pin and an info window find its text.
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
import android.graphics.drawable.BitmapDrawable;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cached 2-hour forecast per area (the Weather table) as pins on the map and as a list.
 */
public class WeatherActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    /**
     * Null until onMapReady; drawMarkers and the list click listener both use it.
     */
    private GoogleMap map;

    /**
     * One entry per Weather row: Name, Latitude, Longitude and Forecast (the forecast text).
     * The list position, the marker's snippet and the markerMap key are all this index.
     */
    ArrayList<HashMap<String, String>> weatherRecords;

    SirentApplication helper = new SirentApplication();
    /**
     * Filled by drawMarkers and read by the list click listener, using the weatherRecords index as
     * key.
     */
    HashMap<Integer, Marker> markerMap = new HashMap<>();

    /* Load the cached forecasts, then draw the pins and the list */
    private void loadWeatherData() {
        // Replaced with a new list on each load rather than appended to.
        weatherRecords = new ArrayList<>();

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // The Icon column holds the forecast text; Forecast holds its code, which is not shown.
        Cursor cursor = database.rawQuery("SELECT Name,Latitude,Longitude,Icon FROM `Weather` ORDER BY Name ASC", null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> weather = new HashMap<>();
                weather.put("Name", cursor.getString(0));
                weather.put("Latitude", cursor.getString(1));
                weather.put("Longitude", cursor.getString(2));
                weather.put("Forecast", cursor.getString(3));
                weatherRecords.add(weather);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The connection is closed before drawing; everything after this works from
        // weatherRecords.
        database.close();

        TextView txtLastUpdated = findViewById(R.id.txtLastUpdated);
        // Comes from a stored preference value, not from the Weather rows.
        txtLastUpdated.setText("Last Updated: " + helper.getStoredValue(this, "SiReNT_WeatherLastUpdated"));

        // drawMarkers must run first, because list taps look up markers it put in markerMap.
        drawMarkers();
        setupList();
    }

    /* Precondition: map and weatherRecords are set */
    private void drawMarkers() {
        // The location dot is shown only with coarse location already granted; the jump button
        // stays hidden regardless.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Every pin is the blue one, forced to 60x60 pixels like the PSI pins.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_blue)).getBitmap();
        // One scaled bitmap is used for every marker.
        bitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, false);

        for (int i = 0; i < weatherRecords.size(); i++) {
            // Latitude and Longitude are stored as text and parsed here; a non-numeric value
            // throws NumberFormatException.
            LatLng markerPos = new LatLng(Double.parseDouble(weatherRecords.get(i).get("Latitude")), Double.parseDouble(weatherRecords.get(i).get("Longitude")));
            // The snippet is the loop index, so the third area by name gets "2".
            Marker marker = map.addMarker(new MarkerOptions().title(weatherRecords.get(i).get("Name")).snippet(String.valueOf(i)).position(markerPos).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            markerMap.put(i, marker);
        }

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // Reuses the PSI info-window layout, putting the area name and forecast in its
                // title and forecast labels.
                View infoView = getLayoutInflater().inflate(R.layout.content_psi_info_window, null);
                // Turns the snippet back into the weatherRecords index.
                int pos = Integer.parseInt(marker.getSnippet());

                TextView lblTitle = infoView.findViewById(R.id.lblTitle);
                TextView lblForecast = infoView.findViewById(R.id.lblForecast);
                lblTitle.setText(weatherRecords.get(pos).get("Name"));
                lblForecast.setText(weatherRecords.get(pos).get("Forecast"));

                // The PSI part of the shared window is not used here.
                infoView.findViewById(R.id.bgColor).setVisibility(View.GONE);

                return infoView;
            }
        });
    }

    /**
     * The list sits inside a ScrollView, so it does not scroll on its own: it is made tall enough
     * for every row, as PSIActivity does.
     */
    private void setupList() {
        final ScrollView scrollView = findViewById(R.id.ScrollView1);

        SimpleAdapter adapter = new SimpleAdapter(this, weatherRecords, R.layout.content_weather_row,
                new String[]{"Name", "Forecast"}, new int[]{R.id.lblLocation, R.id.lblForecast});
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Sets the height to the sum of the row heights; for example, three rows of 48 px give 144
        // px.
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position is also its markerMap key. A missing entry makes the
                // tap do nothing.
                Marker marker = markerMap.get(position);
                if (marker != null) {
                    // Back to the top, so the map is in view while the camera moves.
                    scrollView.smoothScrollTo(0, 0);

                    helper.logEvent("Click", "Name -> " + weatherRecords.get(position).get("Name"));

                    LatLng latLng = new LatLng(Double.parseDouble(weatherRecords.get(position).get("Latitude")), Double.parseDouble(weatherRecords.get(position).get("Longitude")));
                    // Returns to INITIAL_ZOOM, 10, whatever zoom the user was at.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, OneMapTiles.INITIAL_ZOOM));
                    // Opens the tapped area's forecast window while the camera moves to it.
                    marker.showInfoWindow();
                }
            }
        });
    }

    private void setupViews() {
        // The data is loaded in onMapReady, once the map is there to draw on.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // There is no full-screen weather map.
        Button btnFullView = findViewById(R.id.btnFullView);
        btnFullView.setVisibility(View.GONE);
    }

    public void showErrorDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Routing is done by SirentApplication; afterwards the drawer closes and the item counts
        // as handled.
        helper.onNavigationItemSelected(item, this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        OneMapTiles.setUp(map);
        // Tiles and camera are set first, then the data is loaded and drawn on top.
        loadWeatherData();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // A back press first closes an open drawer; only a later one leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Runs after setContentView because it looks up the map fragment and button in that
        // layout.
        setupViews();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only renames the entry to Logout when a session exists; otherwise the resource title
        // stays.
        if (helper.isLoggedIn(this)) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            MenuItem item = navigationView.getMenu().findItem(R.id.nav_login);
            item.setTitle("Logout");
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugFlag debugFlag = new DebugFlag();
        // A true result blocks the screen with the dialog whose OK leaves the app.
        if (debugFlag.isEnabled(getApplicationContext())) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }
}
