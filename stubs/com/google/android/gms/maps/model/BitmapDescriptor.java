// Stand-in for a Google Maps marker image (the real one ships with the renderer that the Google
// Play services app serves, which no machine here has): holds the bitmap; nothing draws it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
