// Stand-in for the AMap location SDK class com.amap.api.location.AMapLocationClient.
// A plain stand-in (not the real SDK, which needs AMap's servers): it hands on to Android's
// android.location.LocationManager. startLocation delivers the newest last known location of the
// gps/network/fused providers present (locationType 9), then live updates requested on the main
// Looper (locationType 1 for gps, 2 otherwise); in once-location mode it stops after the first
// result. Without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION it delivers errorCode 12.
// Results reach the listener on the main thread. Like the SDK, it cannot be created before the
// privacy notice has been shown and agreed (updatePrivacyShow / updatePrivacyAgree).
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AMapLocationClient {
    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"
    };

    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private volatile AMapLocationListener listener;
    private volatile AMapLocation lastFix;
    /** Bumped by every start and stop, so a start posted from another thread can be dropped. */
    private final AtomicInteger generation = new AtomicInteger();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (started) {
                deliver(toFix(location, LocationManager.GPS_PROVIDER.equals(location.getProvider())
                        ? AMapLocation.TYPE_GPS : AMapLocation.TYPE_NETWORK), generation.get());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public AMapLocationClient(Context context) throws Exception {
        if (!privacyShown || !privacyAgreed) {
            throw new Exception("AMapLocationClient: privacy notice not shown and agreed");
        }
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        final int gen = generation.incrementAndGet();
        onMain(() -> {
            if (gen == generation.get()) {
                begin(gen);
            }
        });
    }

    public void stopLocation() {
        generation.incrementAndGet();
        onMain(this::end);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The last fix delivered, else the newest last known location, else null. */
    public AMapLocation getLastKnownLocation() {
        AMapLocation fix = lastFix;
        if (fix != null) {
            return fix;
        }
        Location known = newestKnown(locationManager());
        return known != null ? toFix(known, AMapLocation.TYPE_CACHE) : null;
    }

    private void begin(int gen) {
        end();
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            deliver(error(AMapLocation.ERR_PERMISSION,
                    "missing permission ACCESS_FINE_LOCATION / ACCESS_COARSE_LOCATION"), gen);
            return;
        }
        LocationManager lm = locationManager();
        if (lm == null) {
            deliver(error(AMapLocation.ERR_NO_PROVIDER, "no LocationManager"), gen);
            return;
        }
        started = true;
        Location known = newestKnown(lm);
        if (known != null) {
            deliver(toFix(known, AMapLocation.TYPE_CACHE), gen);
            if (option.isOnceLocation()) {
                return;
            }
        }
        long minTime = option.isOnceLocation() ? 0 : Math.max(0, option.getInterval());
        int requested = 0;
        boolean denied = false;
        for (String provider : present(lm)) {
            try {
                lm.requestLocationUpdates(provider, minTime, 0f, updates, Looper.getMainLooper());
                requested++;
            } catch (SecurityException e) {
                denied = true;
            } catch (IllegalArgumentException e) {
                // provider went away
            }
        }
        if (requested == 0 && known == null) {
            deliver(denied
                    ? error(AMapLocation.ERR_PERMISSION, "missing permission for the location providers")
                    : error(AMapLocation.ERR_NO_PROVIDER, "no location provider"), gen);
        }
    }

    private void end() {
        started = false;
        LocationManager lm = locationManager();
        if (lm != null) {
            lm.removeUpdates(updates);
        }
    }

    /** Hands a result to the listener on the main thread, unless a stop or restart came first. */
    private void deliver(AMapLocation result, int gen) {
        main.post(() -> {
            if (gen != generation.get()) {
                return;
            }
            if (result.getErrorCode() == AMapLocation.ERR_NONE) {
                lastFix = result;
            }
            if (option.isOnceLocation()) {
                generation.incrementAndGet();
                end();
            }
            AMapLocationListener l = listener;
            if (l != null) {
                l.onLocationChanged(result);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private AMapLocation toFix(Location location, int type) {
        if (!option.isMockEnable() && location.isFromMockProvider()) {
            return error(AMapLocation.ERR_MOCK, "mock location refused");
        }
        AMapLocation fix = new AMapLocation(location);
        fix.setLocationType(type);
        return fix;
    }

    private static AMapLocation error(int code, String info) {
        AMapLocation result = new AMapLocation("");
        result.setErrorCode(code);
        result.setErrorInfo(info);
        return result;
    }

    private Location newestKnown(LocationManager lm) {
        if (lm == null) {
            return null;
        }
        Location newest = null;
        for (String provider : present(lm)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // not allowed or gone: skip this provider
            }
        }
        return newest;
    }

    private static List<String> present(LocationManager lm) {
        List<String> all = lm.getAllProviders();
        List<String> result = new ArrayList<>();
        for (String p : PROVIDERS) {
            if (all.contains(p)) {
                result.add(p);
            }
        }
        return result;
    }

    private boolean hasPermission(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }
}
