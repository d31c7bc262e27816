// Stand-in for AMap's AMapLocationListener: receives each location fix or error.
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
