// Stand-in for the AMap 3D map SDK class com.amap.api.maps.model.Polyline.
// A plain stand-in (not the real SDK): a line on the map, made by AMap.addPolyline.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final Runnable onRemove;

    /** Made by AMap.addPolyline; onRemove takes the line off its map. */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.width = options.getWidth();
        this.color = options.getColor();
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        onRemove.run();
    }
}
