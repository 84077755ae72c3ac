// Stand-in for the Google Maps icon factory (Play services are not served).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    /**
     * Needs no maps initialisation here; the library throws when it is missing.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
