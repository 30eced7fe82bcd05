// Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocation (served by no
// registry): a position fix.
package com.tencent.map.geolocation;

public interface TencentLocation {

	double getLatitude();

	double getLongitude();
}
