// Stand-in for the Google Maps bounding box (the real one ships with the renderer that the
// Google Play services app serves, which no machine here has): the box spanned by the points
// given to its Builder, able to clamp a point into itself. It does not cross the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** The point of the box nearest to the given point (the point itself when inside). */
    public LatLng clamp(LatLng point) {
        double lat = Math.max(southwest.latitude, Math.min(northeast.latitude, point.latitude));
        double lng = Math.max(southwest.longitude, Math.min(northeast.longitude, point.longitude));
        return new LatLng(lat, lng);
    }

    /** Spans the lowest and highest latitude and longitude of the points included. */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder() {
        }

        /**
         * Widens by plain min and max, while the real Builder may widen longitude across the 180th
         * meridian where that is shorter.
         */
        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
