// Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationManager (served by no
// registry), standing for the device: requestLocationUpdates returns 0 and then, on the main looper, gives the
// listener one fix (error 0) at the position of system properties bravovex.lat / bravovex.lng (defaults
// 39.99 / 116.31), unless removeUpdates took the listener off first. A device that finds no position is
// system property bravovex.location.error: the listener then gets that error code and a location of 0 / 0.
package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TencentLocationManager {

	private static TencentLocationManager instance;

	private final List<TencentLocationListener> listeners = new ArrayList<TencentLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private TencentLocationManager() {
	}

	public static synchronized TencentLocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new TencentLocationManager();
		}
		return instance;
	}

	public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listeners.contains(listener)) {
					String error = System.getProperty("bravovex.location.error");
					final double lat = error != null ? 0 : Double.parseDouble(System.getProperty("bravovex.lat", "39.99"));
					final double lng = error != null ? 0 : Double.parseDouble(System.getProperty("bravovex.lng", "116.31"));
					listener.onLocationChanged(new TencentLocation() {
						@Override
						public double getLatitude() {
							return lat;
						}

						@Override
						public double getLongitude() {
							return lng;
						}
					}, error != null ? Integer.parseInt(error) : 0, error != null ? "no position" : "");
				}
			}
		});
		return 0;
	}

	public void removeUpdates(TencentLocationListener listener) {
		listeners.remove(listener);
	}
}
