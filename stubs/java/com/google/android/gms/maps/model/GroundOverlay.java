// Stand-in for Maps v2 (a renderer): the app only declares a field of this type.
package com.google.android.gms.maps.model;

public class GroundOverlay {
}
