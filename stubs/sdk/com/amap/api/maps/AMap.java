// Stand-in for the AMap 3D map SDK class com.amap.api.maps.AMap.
// A plain stand-in (not the real SDK, whose native renderer can't load here): it keeps the
// camera and the polylines in fields, which a test reads through getCameraPosition and
// getPolylines (the latter a stand-in accessor), and asks its MapView to redraw.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AMap {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private final MapView view;
    private CameraPosition camera = new CameraPosition(new LatLng(39.908692, 116.397477), 10f);
    private final List<Polyline> polylines = new ArrayList<>();

    AMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = fit(update.bounds, update.padding);
        } else {
            camera = new CameraPosition(update.target, clampZoom(update.zoom));
        }
        view.postInvalidate();
    }

    /** No animation in the stand-in: the same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline[] made = new Polyline[1];
        made[0] = new Polyline(options, () -> {
            polylines.remove(made[0]);
            view.postInvalidate();
        });
        polylines.add(made[0]);
        view.postInvalidate();
        return made[0];
    }

    /** Removes every polyline; the camera stays. */
    public void clear() {
        polylines.clear();
        view.postInvalidate();
    }

    /** Stand-in accessor: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    void restoreCamera(CameraPosition position) {
        camera = position;
    }

    private CameraPosition fit(LatLngBounds b, int padding) {
        LatLng centre = new LatLng(
                unY((y(b.southwest.latitude) + y(b.northeast.latitude)) / 2),
                (b.southwest.longitude + b.northeast.longitude) / 2);
        double dx = x(b.northeast.longitude) - x(b.southwest.longitude);
        double dy = y(b.southwest.latitude) - y(b.northeast.latitude);
        int w = view.getWidth() - 2 * padding;
        int h = view.getHeight() - 2 * padding;
        float zoom = camera.zoom;
        if (w > 0 && h > 0) {
            double tile = view.tileSizePx();
            double zx = dx > 0 ? log2(w / (dx * tile)) : MAX_ZOOM;
            double zy = dy > 0 ? log2(h / (dy * tile)) : MAX_ZOOM;
            zoom = (float) Math.min(zx, zy);
        }
        return new CameraPosition(centre, clampZoom(zoom));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Web Mercator x of a longitude, 0..1 across the world. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Web Mercator y of a latitude, 0 at the north edge to 1 at the south edge. */
    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double unY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
