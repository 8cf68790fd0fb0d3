// Stand-in for the Baidu map SDK's GeoCoder: geocode finds the first place of the city in
// stubs/places.txt (see PlaceList) whose name or address the asked address contains, and answers
// its point through the listener on the main looper, as the real SDK does.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;

public class GeoCoder {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		LatLng found = null;
		for (PoiInfo poi : PlaceList.inCity(option.mCity)) {
			if (option.mAddress.contains(poi.name) || option.mAddress.contains(poi.address)) {
				found = poi.location;
				break;
			}
		}
		final GeoCodeResult result = new GeoCodeResult(found);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetGeoCodeResult(result);
			}
		});
		// Always true, since nothing is sent; the real geocode answers false when the request
		// could not be started.
		return true;
	}

	/** Drops the answers still pending and the listener. */
	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mListener = null;
	}
}
