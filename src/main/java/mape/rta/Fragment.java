/*
 * Adds nothing to SupportMapFragment except an explicit empty public no-argument constructor.
 */
package mape.rta;

import com.google.android.gms.maps.SupportMapFragment;

public class Fragment extends SupportMapFragment{
	
	public Fragment(){
		
	}

}
