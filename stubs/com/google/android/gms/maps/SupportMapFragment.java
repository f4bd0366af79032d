// Stand-in for the Google Maps fragment, whose renderer the Google Play services app serves and
// no machine here has: its view is a plain FrameLayout that holds only the shown info window,
// and it hands its one GoogleMap to each getMapAsync callback on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Callbacks asked for before the map's view existed; handed the map once it does. */
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        map = new GoogleMap(mapView);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    /**
     * Hands the map to the callback on the main thread, after the current work there: at once
     * if the map's view exists, else once it is created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check is made here, unlike Google Maps, which throws when getMapAsync is
        // called off the main thread.
        if (map != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
