// Stand-in for Maps v2 (a renderer): what a new marker is to be.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	public LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
