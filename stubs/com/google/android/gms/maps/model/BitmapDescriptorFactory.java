// Stand-in for the Google Maps marker-image factory (the real one ships with the renderer that
// the Google Play services app serves, which no machine here has): wraps a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Works before any map exists, unlike the real factory, which throws until the Maps library is
     * initialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        return new BitmapDescriptor(image);
    }
}
