// Stand-in for the AMap location SDK class com.amap.api.location.AMapLocation.
// A plain stand-in (not the real SDK): an android.location.Location (latitude, longitude,
// accuracy, altitude, speed, bearing, time, provider) plus AMap's error code and location type.
// There is no geocoder: the address fields are always empty (the app asks its server instead).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    // Codes the stand-in uses (the app's LocationError describes them):
    // errorCode 0 a fix, 6 no location provider, 12 missing location permission, 15 mock location
    // refused; locationType 1 live GPS, 2 live network/fused, 9 the last known location.
    static final int ERR_NONE = 0;
    static final int ERR_NO_PROVIDER = 6;
    static final int ERR_PERMISSION = 12;
    static final int ERR_MOCK = 15;
    static final int TYPE_GPS = 1;
    static final int TYPE_NETWORK = 2;
    static final int TYPE_CACHE = 9;

    private int errorCode = ERR_NONE;
    private String errorInfo = "success";
    private int locationType;

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() { return errorCode; }
    void setErrorCode(int errorCode) { this.errorCode = errorCode; }

    public String getErrorInfo() { return errorInfo; }
    void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }

    public int getLocationType() { return locationType; }
    void setLocationType(int locationType) { this.locationType = locationType; }

    public String getAddress() { return ""; }
    public String getCountry() { return ""; }
    public String getProvince() { return ""; }
    public String getCity() { return ""; }
    public String getDistrict() { return ""; }
    public String getStreet() { return ""; }
    public String getStreetNum() { return ""; }
    public String getCityCode() { return ""; }
    public String getAdCode() { return ""; }
    public String getPoiName() { return ""; }
    public String getAoiName() { return ""; }
}
