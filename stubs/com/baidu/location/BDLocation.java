// Stand-in for the Baidu location SDK: one fix. Type 61 = a fix was found, 62 = none could be had.
package com.baidu.location;

public class BDLocation {
	private final int locType;
	private final double latitude, longitude;

	BDLocation(int locType, double latitude, double longitude) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
