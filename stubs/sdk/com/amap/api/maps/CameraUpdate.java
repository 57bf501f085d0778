// Stand-in for the AMap 3D map SDK class com.amap.api.maps.CameraUpdate.
// A plain stand-in (not the real SDK): a camera move made by CameraUpdateFactory, either to a
// centre and zoom or to fit a LatLngBounds with a padding in pixels.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
