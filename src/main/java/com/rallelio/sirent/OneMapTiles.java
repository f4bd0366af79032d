/*
 * Sets up a GoogleMap to show OneMap raster tiles instead of a built-in base map. Zoom is limited
 * to 10–19, the camera target is kept inside a box around Singapore, and the map opens centred on
 * the island. setUp is called on a ready map. Callers also reuse the centre and INITIAL_ZOOM
 * constants.
 */
package com.rallelio.sirent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The map set-up that PSIActivity does in onMapReady, shared by the PSI map and weather screens:
 * OneMap tiles over an empty base map, the zoom limits, the camera kept over Singapore and
 * centred on the island.
 */
final class OneMapTiles {
    static final double CENTER_LATITUDE = 1.338766;
    static final double CENTER_LONGITUDE = 103.83453;
    /**
     * Equal to MIN_ZOOM, so the map opens fully zoomed out.
     */
    static final float INITIAL_ZOOM = 10f;
    private static final float MIN_ZOOM = 10f;
    private static final float MAX_ZOOM = 19f;

    /**
     * Filled in the order zoom, x, y.
     */
    private static final String TILE_URL_FORMAT = "https://maps-c.onemap.sg/v3/Default/%d/%d/%d.png";

    /**
     * Holds only static members and is never instantiated.
     */
    private OneMapTiles() {
    }

    static void setUp(GoogleMap map) {
        // With no base map type, only the OneMap tile overlay is shown.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        map.setMaxZoomPreference(MAX_ZOOM);
        map.setMinZoomPreference(MIN_ZOOM);

        // Tiles are requested at 128 by 128 pixels. For zoom 12, x 3 and y 5, the URL ends in
        // /12/3/5.png.
        UrlTileProvider tileProvider = new UrlTileProvider(128, 128) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                try {
                    return new URL(String.format(TILE_URL_FORMAT, zoom, x, y));
                } catch (MalformedURLException e) {
                    // The format only puts integers into a fixed https address.
                    throw new AssertionError(e);
                }
            }
        };
        map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

        // The builder takes the extent of both corners.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(1.556363, 103.549847))
                .include(new LatLng(1.199960, 104.099163))
                .build();
        // This limits the camera target, not the visible area, so land beyond the box can still
        // show near the edges.
        map.setLatLngBoundsForCameraTarget(bounds);

        // The centre lies inside the bounds set above, so this first move is not pushed back.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_LATITUDE, CENTER_LONGITUDE), INITIAL_ZOOM));
    }
}
