/*
 * Shows air-quality (PSI) readings as coloured pins on a tiled map, with a list of the same
 * readings below it inside a scroll view. onCreate wires the toolbar, drawer and views, then asks
 * for the map asynchronously. When onMapReady fires, it sets up tiles, zoom limits and camera
 * bounds, and only then calls loadPsiData. loadPsiData reads the PSI table into psiRecords before
 * drawMarkers and setupList use it. The index of each record ties it to its marker's snippet, to
 * its markerMap key and to its row in the list.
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
import android.view.WindowManager;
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
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own drawer-menu listener and map-ready callback, so both events arrive at methods of
 * this class.
 */
public class PSIActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    /**
     * Point the camera is centred on when the map first opens; the same initial zoom is used again
     * when a list row is tapped.
     */
    private static double centerLatitude = 1.338766;
    private static double centerLongitude = 103.83453;

    private static float initialZoom = 10f;

    /**
     * The min and max zoom are applied through setMinZoomPreference and setMaxZoomPreference, so
     * the user can zoom only between 10 and 19.
     */
    private static float minZoom = 10f;
    private static float maxZoom = 19f;

    /**
     * Takes three %d values, filled in the order zoom, x, y by getTileUrl.
     */
    private static String tileUrlFormat =  "https://maps-c.onemap.sg/v3/Default/%d/%d/%d.png";

    private GoogleMap map;

    /**
     * Opened and closed inside loadPsiData; it is not left open between calls.
     */
    SQLiteDatabase database;
    /**
     * Each entry holds the keys Id, PSI, Desc, Color, Latitude and Longitude, all as strings; its
     * list index is the key shared with markerMap, marker snippets and list rows.
     */
    ArrayList<HashMap<String, String>> psiRecords;

    SirentApplication helper = new SirentApplication();
    /**
     * Keyed by the index into psiRecords, so a list click at position i finds the marker built
     * from record i.
     */
    HashMap<Integer, Marker> markerMap = new HashMap<>();

    /**
     * Requires map to be set and psiRecords loaded, which is why it is called only from
     * loadPsiData, itself called from onMapReady.
     */
    private void drawMarkers() {

        // The my-location layer is turned on only if coarse location is already granted; its
        // built-in button is hidden either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);	//when you already got the permission
        }

        map.getUiSettings().setMyLocationButtonEnabled(false);

        // With no records, no pins are added and the last-updated label is left unchanged, but the
        // info window adapter is still installed.
        if (psiRecords.size() > 0) {

            TextView txtLastUpdated = findViewById(R.id.txtLastUpdated);
            txtLastUpdated.setText("Last Updated: " + helper.getStoredValue(this, "SiReNT_PSILastUpdated"));
            for (int i = 0; i < psiRecords.size(); i++) {

                int psiValue = Integer.parseInt(psiRecords.get(i).get("PSI"));
                Bitmap bitmap = null;

                // Same bands as the colour and description in loadPsiData; for example PSI 75 is
                // above 50 and at most 100, so it gets pin_blue, and 301 falls through to pin_red.
                if (psiValue <= 50) {
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_green)).getBitmap();
                } else if (psiValue > 50 && psiValue <= 100) {
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_blue)).getBitmap();
                } else if (psiValue > 100 && psiValue <= 200) {
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_yellow)).getBitmap();
                } else if (psiValue > 200 && psiValue <= 300) {
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_orange)).getBitmap();
                } else {
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_red)).getBitmap();
                }

                // Every pin is scaled to 60 by 60 pixels without filtering, whatever the
                // drawable's own size.
                bitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, false);

                double latitude = Double.parseDouble(psiRecords.get(i).get("Latitude"));
                double longitude = Double.parseDouble(psiRecords.get(i).get("Longitude"));
                LatLng markerPos = new LatLng(latitude, longitude);
                // The snippet carries the record index as text, which getInfoWindow parses back to
                // find the record for a tapped marker.
                Marker marker = map.addMarker(new MarkerOptions().title(psiRecords.get(i).get("Id")).snippet(String.valueOf(i)).position(markerPos).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                markerMap.put(i, marker);
            }
        }

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                final View infoView = getLayoutInflater().inflate(R.layout.content_psi_info_window, null);
                TextView lblTitle = infoView.findViewById(R.id.lblTitle);
                TextView lblForecast = infoView.findViewById(R.id.lblForecast);
                ImageView imgView = infoView.findViewById(R.id.imgViewIcon);

                // Recovers the psiRecords index stored in the snippet by drawMarkers.
                int pos = Integer.parseInt(marker.getSnippet());

                TextView lblPSIValue = infoView.findViewById(R.id.lblPSIValue);
                TextView lblPSIDesc = infoView.findViewById(R.id.lblPSIDesc);

                final LinearLayout linearLayout = infoView.findViewById(R.id.bgColor);

                lblPSIValue.setText(psiRecords.get(pos).get("PSI"));
                lblPSIDesc.setText(psiRecords.get(pos).get("Desc"));

                // This plain colour is replaced a few lines later by the rounded drawable of the
                // same colour.
                linearLayout.setBackgroundColor(Color.parseColor(psiRecords.get(pos).get("Color")));

                // Builds a rounded rectangle in the record's band colour with a 1-pixel white
                // border and corner radius 15.
                GradientDrawable gradientDrawable = new GradientDrawable();

                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(Color.parseColor(psiRecords.get(pos).get("Color")));
                gradientDrawable.setStroke(1, Color.WHITE);
                gradientDrawable.setCornerRadius(15);

                // setBackground exists only from Jelly Bean on, so older devices use
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    linearLayout.setBackgroundDrawable(gradientDrawable);
                } else {
                    linearLayout.setBackground(gradientDrawable);
                }

                return infoView;
            }
        });
    }


    /**
     * Rebuilds psiRecords from scratch, then draws markers and fills the list from it. Each row's
     * PSI column must parse as an integer.
     */
    private void loadPsiData() {

        psiRecords = new ArrayList<>();

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        database = databaseHelper.getWritableDatabase();
        // Column 0 is Id and column 1 is PSI, which the getString calls below rely on.
        Cursor cursor = database.rawQuery("SELECT Id,PSI FROM `PSI`", null);
        // On an empty table moveToFirst is false, so no records are added, but drawMarkers and
        // setupList still run on the empty list.
        if (cursor.moveToFirst()) {
            do {
                int psiValue = Integer.parseInt(cursor.getString(1));
                String latitude = "", longitude = "", color = "", desc = "", id = cursor.getString(0);

                // Sets a fixed coordinate for each of the five known region Ids; the values are
                // stored as strings and parsed again in drawMarkers and on list click.
                if (id.equals("North")) {
                    latitude = "1.423001";
                    longitude = "103.812970";
                } else if (id.equals("Central")) {
                    latitude = "1.368772";
                    longitude = "103.810910";
                } else if (id.equals("East")) {
                    latitude = "1.359849";
                    longitude = "103.948239";
                } else if (id.equals("West")) {
                    latitude = "1.356309";
                    longitude = "103.698300";
                } else if (id.equals("South")) {
                    latitude = "1.282171";
                    longitude = "103.819149";
                }

                // Gives each band a hex colour for Color.parseColor and a label; for example PSI
                // 150 is above 100 and at most 200, so it becomes #e6e600 with "Unhealthy".
                if (psiValue <= 50) {
                    color = "#008000";
                    desc = "Good";
                } else if (psiValue > 50 && psiValue <= 100) {
                    color = "#002db3";
                    desc = "Moderate";
                } else if (psiValue > 100 && psiValue <= 200) {
                    color = "#e6e600";
                    desc = "Unhealthy";
                } else if (psiValue > 200 && psiValue <= 300) {
                    color = "#ff8000";
                    desc = "Very Unhealthy";
                } else {
                    color = "#e60000";
                    desc = "Hazardous";
                }

                HashMap<String, String> psi = new HashMap<>();
                psi.put("Id", cursor.getString(0));
                psi.put("PSI", cursor.getString(1));
                psi.put("Desc", desc);
                psi.put("Color", color);
                psi.put("Latitude", latitude);
                psi.put("Longitude", longitude);

                psiRecords.add(psi);

            } while (cursor.moveToNext());
        }

        // The cursor and database are closed before drawing, since everything needed has been
        // copied into psiRecords.
        cursor.close();
        database.close();

        drawMarkers();
        setupList();
    }

    /**
     * Called on every scroll change: when the view is scrolled away from the top the button shows
     * btn_down, otherwise btn_up.
     */
    private void updateScrollButton(Context context) {
        ScrollView scrollView = findViewById(R.id.ScrollView1);
        ImageView btnScroll = findViewById(R.id.imgBtnUp);

        if (scrollView.getScrollY() > 0) {
            btnScroll.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_down));
        } else {
            btnScroll.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_up));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(){
        // getMapAsync only schedules the map; onMapReady does all map work later.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        final RelativeLayout mapLayout = findViewById(R.id.map_layout);

        final ScrollView scrollView = findViewById(R.id.ScrollView1);

        // Posted so the scroll to the top runs after layout, when the scroll view has content to
        // scroll.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        LinearLayout linearLayout = findViewById(R.id.linear1);

        // Toggles position: if scrolled at all it jumps to the top, otherwise it scrolls down by
        // the map layout's height.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scrollView.getScrollY() > 0) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                } else {
                    scrollView.scrollTo(0, mapLayout.getHeight());
                }
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener
                (new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Each scroll change refreshes the up/down button image through
                        // updateScrollButton.
                        if (scrollView != null) {
                            updateScrollButton(PSIActivity.this);
                        }
                    }
                });

        ImageView imageView = findViewById(R.id.transparent_image);

        // While a finger is down or moving on this image, the scroll view is told not to intercept
        // touches, so vertical drags are not taken as page scrolls.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);

                        // Returning false leaves the event unconsumed, so it can still reach other
                        // views.
                        return false;

                    // On release the scroll view may intercept again and the event is consumed;
                    // other actions are also consumed.
                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);

                        return true;

                    default:

                        return true;
                }
            }
        });

        final Button btnFullView = findViewById(R.id.btnFullView);

        btnFullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PSIMapActivity; nothing is passed in the intent.
                Intent intent = new Intent(v.getContext(), PSIMapActivity.class);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Gives the list its full height so all rows show inside the outer scroll view without the
     * list scrolling on its own.
     */
    private void setupList(){

        final ScrollView scrollView = findViewById(R.id.ScrollView1);

        PsiAdapter psiAdapter = new PsiAdapter(this, psiRecords);
        final ListView listView = findViewById(R.id.listview);
        listView.setAdapter(psiAdapter);

        int totalHeight = 0;
        View mView = null;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        // Reuses one row view as the convert view for each position and adds up measured heights;
        // for example five rows measured at 120 pixels each give a list height of 600.
        for (int i = 0; i < psiAdapter.getCount(); i++) {
            mView = psiAdapter.getView(i, mView, listView);
            // Layout params are set only on the first pass; later passes reuse the same view, so
            // they keep them.
            if (i == 0) {
                mView.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT));
            }
            mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += mView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;

        listView.setLayoutParams(params);
        listView.requestLayout();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked position is used as the index into both markerMap and psiRecords; if
                // no marker exists for it, the click does nothing.
                Marker marker = markerMap.get(position);

                if (marker != null) {
                    // Scrolls back to the top, logs the click, centres the map on the record at
                    // the initial zoom and opens its info window.
                    scrollView.smoothScrollTo(0, 0);

                    helper.logEvent("Click", "Id -> " + psiRecords.get(position).get("Id"));

                    double latitude = Double.parseDouble(psiRecords.get(position).get("Latitude"));
                    double longitude = Double.parseDouble(psiRecords.get(position).get("Longitude"));

                    LatLng latLng = new LatLng(latitude, longitude);

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, initialZoom));
                    marker.showInfoWindow();
                }
            }
        });

        // These two settings let the scroll view take focus before its children.
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

    }

    /**
     * Whatever the message, pressing OK sends the user to the home screen and finishes this
     * activity, so it is used for errors the screen cannot continue past.
     */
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
        // Navigation is left to the shared helper; this method only closes the drawer afterwards
        // and reports the item as handled.
        helper.onNavigationItemSelected(item, this);

        DrawerLayout drawer = findViewById( R.id.drawer_layout );
        drawer.closeDrawer( GravityCompat.START );

        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the map is ready; map must be set here, before loadPsiData calls drawMarkers.
        this.map = googleMap;

        // MAP_TYPE_NONE hides the built-in base map, so only the tile overlay added below is
        // drawn.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        map.setMaxZoomPreference(maxZoom);
        map.setMinZoomPreference(minZoom);

        // Serves 128 by 128 pixel tiles; isTileAvailable always returns true, so getTileUrl never
        // returns null.
        UrlTileProvider tileProvider = new UrlTileProvider(128, 128) {
            private boolean isTileAvailable(int x, int y, int zoom) {
                return true;
            }

            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                // Fills the format as zoom, x, y; for example zoom 12, x 3230, y 2030 gives the
                // path 12/3230/2030.png.
                String s = String.format(tileUrlFormat, zoom, x, y);
                if (!isTileAvailable(x, y, zoom)) {
                    return null;
                }
                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    // A URL that will not parse becomes an AssertionError.
                    throw new AssertionError(e);
                }
            }
        };

        map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

        // The two corners form a box that limits where the camera's centre can be moved.
        LatLng northWest = new LatLng(1.556363, 103.549847);
        LatLng southEast = new LatLng(1.199960, 104.099163);

        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();

        latLngBoundsBuilder.include(northWest);
        latLngBoundsBuilder.include(southEast);

        LatLngBounds latLngBounds = latLngBoundsBuilder.build();

        map.setLatLngBoundsForCameraTarget(latLngBounds);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude, centerLongitude), initialZoom));

        // Loaded only after the camera and tiles are set, because drawing markers needs map.
        loadPsiData();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when it is closed does the activity handle Back
        // normally.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psi);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState matches the icon
        // to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Map setup starts here through getMapAsync inside setupViews.
        setupViews();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only renames the login item to "Logout" when logged in; nothing here sets it back.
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

        // Checked on every resume; when the flag is enabled, the error dialog ends the activity
        // once OK is pressed.
        if (debugFlag.isEnabled(getApplicationContext())){
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }
}
