// Stand-in for the Google Maps Android API v2 BitmapDescriptor: names the drawable a marker shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource the map draws for the marker. */
    public int getResourceId() {
        return resourceId;
    }
}
