// Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationRequest (served by no
// registry): a request with the default settings.
package com.tencent.map.geolocation;

public class TencentLocationRequest {

	private TencentLocationRequest() {
	}

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}
}
