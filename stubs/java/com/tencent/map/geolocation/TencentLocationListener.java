// Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationListener (served by no
// registry). error 0 means a good fix.
package com.tencent.map.geolocation;

public interface TencentLocationListener {

	void onLocationChanged(TencentLocation location, int error, String reason);

	void onStatusUpdate(String name, int status, String desc);
}
