// Stand-in for the Google Maps renderer, which the Google Play services app serves and no
// machine here has: keeps markers, camera and info windows; draws no tiles. The info window
// that the adapter builds is shown as a child of the map's view, and a click on it goes to the
// info-window click listener.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;

    private static final float LOWEST_ZOOM = 2.0f;
    private static final float HIGHEST_ZOOM = 21.0f;

    /** Builds the info window shown for a marker. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Told when the shown info window is clicked. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final FrameLayout mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();

    private float minZoom = LOWEST_ZOOM;
    private float maxZoom = HIGHEST_ZOOM;
    private LatLngBounds targetBounds;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), LOWEST_ZOOM);

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private View shownInfoWindow;

    GoogleMap(FrameLayout mapView) {
        this.mapView = mapView;
    }

    /** Nothing is drawn here, so the map type is not kept. */
    public void setMapType(int type) {
    }

    /** Nothing is drawn here, so the my-location layer is not kept. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = Math.max(zoom, LOWEST_ZOOM);
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
        setCamera(camera.target, camera.zoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = Math.min(zoom, HIGHEST_ZOOM);
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
        setCamera(camera.target, camera.zoom);
    }

    /** Keeps the camera target inside the bounds; null lifts the limit. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        setCamera(camera.target, camera.zoom);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.target, update.zoom);
    }

    /** Nothing is drawn, so the camera simply arrives at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    private void setCamera(LatLng target, float zoom) {
        LatLng keptTarget = targetBounds == null ? target : targetBounds.clamp(target);
        float keptZoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        camera = new CameraPosition(keptTarget, keptZoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + markers.size(), options);
        markers.add(marker);
        return marker;
    }

    /** No tiles are fetched or drawn here, so the overlay is not kept. */
    public void addTileOverlay(TileOverlayOptions options) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Called by Marker.showInfoWindow: builds the marker's window through the adapter (a plain
     * title when there is none) and shows it in the map's view in place of any window shown.
     */
    public void showInfoWindow(final Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no adapter this shows only the title, while Google Maps shows the title with the
        // snippet below it.
        if (window == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView title = new TextView(mapView.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        // Here the window stays a live view that takes clicks. Google Maps draws the info window
        // as a still image, so clicks on views inside it do not work there.
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        if (shownInfoWindow != null) {
            mapView.removeView(shownInfoWindow);
        }
        shownInfoWindow = window;
        mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
