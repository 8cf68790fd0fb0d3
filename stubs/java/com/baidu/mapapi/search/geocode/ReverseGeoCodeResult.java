// Stand-in for the Baidu map SDK's ReverseGeoCodeResult: the app never asks for a reverse lookup,
// so GeoCoder never makes one; the type is here for the listener, with the getter it reads.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	private LatLng mLocation;

	public LatLng getLocation() {
		return mLocation;
	}
}
