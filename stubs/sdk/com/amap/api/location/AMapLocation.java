// Stand-in for the AMap location SDK (com.amap.api.location): one location result, with the place
// names found for it or an error code (0 means success).
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {

	static final int LOCATION_SUCCESS = 0;
	static final int ERROR_CODE_FAILURE_CONNECTION = 4;
	static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
	static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13;

	private int errorCode = LOCATION_SUCCESS;
	private String errorInfo = "success";
	private String country = "";
	private String city = "";

	/** A fix and the address the geocoder gave for it. */
	AMapLocation(Location location, Address address) {
		super(location);
		country = address.getCountryName();
		city = address.getLocality();
	}

	/** A failed location: no fix, only the error. */
	AMapLocation(int errorCode, String errorInfo) {
		super("");
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}
}
