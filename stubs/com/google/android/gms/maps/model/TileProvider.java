// Stand-in for the Google Maps tile source (the real one ships with the renderer that the Google
// Play services app serves, which no machine here has): a mark only, as no tiles are fetched.
package com.google.android.gms.maps.model;

/**
 * Declares nothing, unlike the real interface's getTile and NO_TILE.
 */
public interface TileProvider {
}
