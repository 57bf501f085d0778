// Stand-in for the AMap location SDK interface com.amap.api.location.AMapLocationListener.
// A plain stand-in (not the real SDK): receives each fix or error from AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
