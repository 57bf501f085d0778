// Stand-in for the AMap location SDK class com.amap.api.location.AMapLocationClientOption.
// A plain stand-in (not the real SDK): holds the options the app sets. The stand-in client reads
// interval, onceLocation and mockEnable; the others are kept only.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy,
        Battery_Saving,
        Device_Sensors
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;
    private boolean onceLocation;
    private boolean needAddress = true;
    private boolean mockEnable;
    private boolean locationCacheEnable = true;
    private boolean wifiScan = true;
    private long httpTimeOut = 30000;
    private boolean sensorEnable;
    private long gpsFirstTimeout = 30000;
    private boolean onceLocationLatest;

    public AMapLocationMode getLocationMode() { return locationMode; }
    public void setLocationMode(AMapLocationMode locationMode) { this.locationMode = locationMode; }

    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }

    public boolean isOnceLocation() { return onceLocation; }
    public void setOnceLocation(boolean onceLocation) { this.onceLocation = onceLocation; }

    public boolean isNeedAddress() { return needAddress; }
    public void setNeedAddress(boolean needAddress) { this.needAddress = needAddress; }

    public boolean isMockEnable() { return mockEnable; }
    public void setMockEnable(boolean mockEnable) { this.mockEnable = mockEnable; }

    public boolean isLocationCacheEnable() { return locationCacheEnable; }
    public void setLocationCacheEnable(boolean enable) { this.locationCacheEnable = enable; }

    public boolean isWifiScan() { return wifiScan; }
    public void setWifiScan(boolean wifiScan) { this.wifiScan = wifiScan; }

    public long getHttpTimeOut() { return httpTimeOut; }
    public void setHttpTimeOut(long httpTimeOut) { this.httpTimeOut = httpTimeOut; }

    public boolean isSensorEnable() { return sensorEnable; }
    public void setSensorEnable(boolean sensorEnable) { this.sensorEnable = sensorEnable; }

    public long getGpsFirstTimeout() { return gpsFirstTimeout; }
    public void setGpsFirstTimeout(long gpsFirstTimeout) { this.gpsFirstTimeout = gpsFirstTimeout; }

    public boolean isOnceLocationLatest() { return onceLocationLatest; }
    public void setOnceLocationLatest(boolean latest) { this.onceLocationLatest = latest; }
}
