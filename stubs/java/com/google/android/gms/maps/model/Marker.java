// Stand-in for a Google Maps marker (Play services are not served): its place and icon, on the
// map's list of markers until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Ignored in this stub, unlike the library, which rotates the icon.
     */
    public void setRotation(float rotation) {
    }

    public int getIconResource() {
        return icon == null ? 0 : icon.resourceId;
    }

    public void remove() {
        map.remove(this);
    }
}
