/*
 * Holds the map-receive permission name as a string constant for code to reference.
 */
package mape.rta;

public final class Manifest { 
    public static final class permission { 
        public static final String MAPS_RECEIVE="com.mape.digitax_plus.permission.MAPS_RECEIVE";
    }
}
