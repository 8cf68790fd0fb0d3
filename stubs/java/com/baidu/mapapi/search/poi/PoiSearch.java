// Stand-in for the Baidu map SDK's PoiSearch: searchInCity looks for the keyword in the names and
// addresses of the city's places in stubs/places.txt (see PlaceList) and answers the first page
// through the listener on the main looper, as the real SDK does.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener mListener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		mListener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		List<PoiInfo> hits = new ArrayList<PoiInfo>();
		for (PoiInfo poi : PlaceList.inCity(option.mCity)) {
			if (hits.size() < option.mPageCapacity
					&& (poi.name.contains(option.mKeyword) || poi.address.contains(option.mKeyword))) {
				hits.add(poi);
			}
		}
		final PoiResult result = new PoiResult(hits.size() == 0 ? null : hits);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetPoiResult(result);
			}
		});
		// Always true, since nothing is sent; the real searchInCity answers false when the request
		// could not be started.
		return true;
	}

	/** Drops the answers still pending and the listener. */
	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mListener = null;
	}
}
