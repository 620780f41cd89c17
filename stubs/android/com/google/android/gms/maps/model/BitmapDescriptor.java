// Stand-in for Google Maps' BitmapDescriptor (the Maps library needs Play services): the picture of
// a marker, either a bitmap or a drawable resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    // BMPDescExtractor reads these two fields by name.
    private final Bitmap mBitmap;
    private final Integer resourceId;

    BitmapDescriptor(Bitmap bitmap, Integer resourceId) {
        this.mBitmap = bitmap;
        this.resourceId = resourceId;
    }
}
