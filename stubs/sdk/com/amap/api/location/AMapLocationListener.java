// Stand-in for the AMap location SDK (com.amap.api.location): the listener that receives a fix.
package com.amap.api.location;

public interface AMapLocationListener {

	void onLocationChanged(AMapLocation aMapLocation);
}
