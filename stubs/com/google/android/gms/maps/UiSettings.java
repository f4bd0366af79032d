// Stand-in for the Google Maps UI settings (the real renderer is served by the Google Play
// services app, which no machine here has): keeps the my-location button setting; draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
