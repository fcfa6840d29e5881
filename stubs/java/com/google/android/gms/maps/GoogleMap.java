// Stand-in for the Maps v2 map (a renderer): it draws nothing, keeps the markers it is
// given and its camera, and tells the camera listener when the camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;

	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void animateCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, update.zoom == null ? camera.zoom : update.zoom);
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options.position);
		markers.add(marker);
		return marker;
	}
}
