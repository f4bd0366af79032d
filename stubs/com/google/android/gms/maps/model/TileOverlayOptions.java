// Stand-in for the Google Maps tile overlay options (the real ones ship with the renderer that
// the Google Play services app serves, which no machine here has): holds the tile source.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
