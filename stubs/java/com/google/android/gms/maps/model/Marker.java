// Stand-in for Maps v2 (a renderer): a marker that the map keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	public final LatLng position;
	private final List<Marker> map;

	public Marker(List<Marker> map, LatLng position) {
		this.map = map;
		this.position = position;
	}

	public void remove() {
		map.remove(this);
	}
}
