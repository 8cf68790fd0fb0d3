// Stand-in for the Baidu location SDK's BDLocation: one fix as LocationClient read it from
// stubs/location.properties. A failed read leaves the coordinates at 4.9E-324 and the address
// parts null, as the real SDK reports a failed fix.
package com.baidu.location;

public class BDLocation {
	/**
	 * There is no getLocType here, so a failed fix shows only in these values; the real SDK also
	 * reports it by a locType code.
	 */
	double latitude = Double.MIN_VALUE;
	double longitude = Double.MIN_VALUE;
	String addrStr;
	String city;
	String district;
	String street;
	String streetNumber;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}
}
