// Stand-in for the Adsmovil ad SDK (an ad service): tracking does nothing here.
package com.adsmovil.adsmovilSdk;

import android.content.Context;

public class Adsmovil {
	public static void trackApplication(long applicationId, Context context) {
	}
}
