/*
 * Shows the cached PSI readings as coloured pins on a full-screen OneMap map. onCreate only
 * requests the map. Once onMapReady delivers it, the shared tile set-up runs, then loadPsiData
 * reads the PSI table, puts each known region into a band and adds a pin. Each pin's snippet is
 * its row's index in psiRecords. The custom info window reads that snippet back to fetch the
 * value, description and colour, so psiRecords and the snippets must stay in step.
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
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
 * The PSI readings of PSIActivity as pins on a full-screen map. Close opens the PSI screen again.
 */
public class PSIMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady, so anything that draws must wait for that callback.
     */
    private GoogleMap map;

    /**
     * One entry per PSI row, in query order. Each marker's snippet is its index here.
     */
    ArrayList<HashMap<String, String>> psiRecords;
    /**
     * Keyed by the same psiRecords index that each marker carries as its snippet.
     */
    HashMap<Integer, Marker> markers = new HashMap<Integer, Marker>();

    /* Load the cached PSI rows and put a pin on the map for each region */
    private void loadPsiData() {
        psiRecords = new ArrayList<>();

        // The my-location dot is shown only when coarse location is already granted; no permission
        // is requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        // The button that jumps to the user's location stays hidden in either case.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT Id,PSI FROM `PSI`", null);
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                // Parsed before the region check, so a non-numeric PSI throws
                // NumberFormatException even on a row that would be skipped.
                int psiValue = Integer.parseInt(cursor.getString(1));
                String latitude, longitude, color, desc;
                int pin;

                // The region coordinates PSIActivity uses. A region it does not know gets no pin.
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
                } else {
                    // In a do-while, continue jumps to the moveToNext condition, so a skipped row
                    // still advances the cursor and adds nothing to psiRecords.
                    continue;
                }

                // The same bands as PSIActivity, so the pins and windows match the PSI screen.
                if (psiValue <= 50) {
                    color = "#008000";
                    desc = "Good";
                    pin = R.drawable.pin_green;
                } else if (psiValue <= 100) {
                    color = "#002db3";
                    desc = "Moderate";
                    pin = R.drawable.pin_blue;
                } else if (psiValue <= 200) {
                    color = "#e6e600";
                    desc = "Unhealthy";
                    pin = R.drawable.pin_yellow;
                } else if (psiValue <= 300) {
                    color = "#ff8000";
                    desc = "Very Unhealthy";
                    pin = R.drawable.pin_orange;
                } else {
                    color = "#e60000";
                    desc = "Hazardous";
                    pin = R.drawable.pin_red;
                }

                HashMap<String, String> psi = new HashMap<>();
                psi.put("Id", id);
                // The column text is kept for display rather than the parsed int.
                psi.put("PSI", cursor.getString(1));
                psi.put("Desc", desc);
                psi.put("Color", color);
                psiRecords.add(psi);

                // Every pin is forced to 60x60 pixels whatever the drawable's own size.
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(pin)).getBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, false);

                LatLng markerPos = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                // The snippet is the index of the map just added. For example, the first known
                // region gets "0" even if an unknown row came before it.
                Marker marker = map.addMarker(new MarkerOptions().title(id).snippet(String.valueOf(psiRecords.size() - 1)).position(markerPos).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                markers.put(psiRecords.size() - 1, marker);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The connection is closed here; the info window below reads only psiRecords.
        database.close();

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                // Never reached: getInfoWindow always returns a view, and the map asks for
                // contents only when that result is null.
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                View infoView = getLayoutInflater().inflate(R.layout.content_psi_info_window, null);
                // Turns the snippet back into the psiRecords index written when the marker was
                // added.
                int pos = Integer.parseInt(marker.getSnippet());

                TextView lblPSIValue = infoView.findViewById(R.id.lblPSIValue);
                TextView lblPSIDesc = infoView.findViewById(R.id.lblPSIDesc);
                LinearLayout bgColor = infoView.findViewById(R.id.bgColor);

                lblPSIValue.setText(psiRecords.get(pos).get("PSI"));
                lblPSIDesc.setText(psiRecords.get(pos).get("Desc"));

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                // Fills the window with the band colour, with a 1 px white edge and 15 px corners.
                gradientDrawable.setColor(Color.parseColor(psiRecords.get(pos).get("Color")));
                gradientDrawable.setStroke(1, Color.WHITE);
                gradientDrawable.setCornerRadius(15);
                bgColor.setBackground(gradientDrawable);

                return infoView;
            }
        });
    }

    /* Set up the view elements when the activity loads */
    private void setupViews() {
        // The map arrives later in onMapReady, and the PSI rows are loaded there.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later on the main thread, so the pins cannot be loaded
        // before the map exists.
        mapFragment.getMapAsync(this);

        ProgressBar loadingBar = findViewById(R.id.loading);
        // Hidden at once; this screen shows no progress while loading.
        loadingBar.setVisibility(View.GONE);

        Button btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a new PSIActivity without finishing this one, so this screen stays in the
                // back stack.
                Intent intent = new Intent(view.getContext(), PSIActivity.class);
                view.getContext().startActivity(intent);
            }
        });
    }

    public void showErrorDialog(final String message) {
        // OK sends the user to the home screen and finishes this activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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
        // Tiles, zoom limits and camera are set first, and the pins are added on top.
        OneMapTiles.setUp(map);
        loadPsiData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugFlag debugFlag = new DebugFlag();
        // A true result blocks the screen with the leave-app dialog.
        if (debugFlag.isEnabled(getApplicationContext())) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }
}
