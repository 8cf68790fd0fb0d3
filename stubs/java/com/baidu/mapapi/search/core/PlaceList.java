// Part of the Baidu map search stand-in (no such class in the real SDK): the "map server" is a
// small place list, stubs/places.txt (UTF-8, one place a line: city,name,address,lat,lng; lines
// starting with # are comments), found from the working directory, or at the path in the system
// property "baidu.places". PoiSearch and GeoCoder read it on every search.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PlaceList {
	/** The places of one city, in file order. */
	public static List<PoiInfo> inCity(String city) {
		List<PoiInfo> places = new ArrayList<PoiInfo>();
		String path = System.getProperty("baidu.places", "stubs/places.txt");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.startsWith("#")) {
						continue;
					}
					String[] f = line.split(",");
					if (f[0].trim().equals(city)) {
						PoiInfo poi = new PoiInfo();
						poi.name = f[1].trim();
						poi.address = f[2].trim();
						poi.location = new LatLng(Double.parseDouble(f[3].trim()),
								Double.parseDouble(f[4].trim()));
						places.add(poi);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("place list " + path, e);
		}
		return places;
	}
}
