// Stand-in for the AMap 3D map SDK class com.amap.api.maps.MapView.
// A plain stand-in View (not the real SDK, whose native renderer can't load here): no tiles;
// it draws its AMap's polylines as lines around the camera centre (Web Mercator, 256 dp tiles)
// and saves/restores the camera through onSaveInstanceState/onCreate.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String KEY_LAT = "stand_in_map.lat";
    private static final String KEY_LNG = "stand_in_map.lng";
    private static final String KEY_ZOOM = "stand_in_map.zoom";

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.restoreCamera(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(KEY_LAT),
                            savedInstanceState.getDouble(KEY_LNG)),
                    savedInstanceState.getFloat(KEY_ZOOM)));
        }
    }

    /**
     * onResume and onPause do nothing in this stub, whereas the AMap SDK's MapView uses them to
     * resume and pause its map rendering.
     */
    public void onResume() {}

    public void onPause() {}

    /**
     * In this stub onDestroy only calls clear on the map, whereas the AMap SDK's MapView destroys
     * the map and frees its native resources.
     */
    public void onDestroy() {
        map.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(KEY_LAT, camera.target.latitude);
        outState.putDouble(KEY_LNG, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    double tileSizePx() {
        return 256.0 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        double world = tileSizePx() * Math.pow(2, camera.zoom);
        double cx = AMap.x(camera.target.longitude);
        double cy = AMap.y(camera.target.latitude);
        for (Polyline line : map.getPolylines()) {
            List<LatLng> points = line.getPoints();
            if (points.size() < 2) {
                continue;
            }
            path.reset();
            for (int i = 0; i < points.size(); i++) {
                LatLng p = points.get(i);
                float px = (float) (getWidth() / 2.0 + (AMap.x(p.longitude) - cx) * world);
                float py = (float) (getHeight() / 2.0 + (AMap.y(p.latitude) - cy) * world);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
    }
}
