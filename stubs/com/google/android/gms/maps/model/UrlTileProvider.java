// Stand-in for the Google Maps tile source by address (the real one ships with the renderer that
// the Google Play services app serves, which no machine here has): names a tile's address and
// size; nothing here asks for tiles.
package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * Has no getTile, while the real class fetches tiles from getTileUrl.
 */
public abstract class UrlTileProvider implements TileProvider {

    private final int width;
    private final int height;

    /** The tile size in pixels. */
    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The address of tile x, y at the zoom level, or null where there is no tile. */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
