/*
 * Extends the Google Maps MapView so that touches record whether a touch has ended and whether a
 * move has happened, but only while MainActivity.launched is false. Every event is still passed on
 * to MapView for its normal panning and zooming.
 */
package mape.rta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class MyMapView extends MapView{
	
	private boolean isTouchEnded;
	private boolean isFirstComputeScroll;
	private GeoPoint lastMapCenter;
	Context context;

	public MyMapView(Context context, String apiKey) {
        super(context, apiKey);
        this.context = context;
        lastMapCenter = new GeoPoint(0, 0);
        this.isTouchEnded = false;
        this.isFirstComputeScroll = true;
    }
	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}

	public MyMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
        // When MainActivity.launched is true, the flags keep their last values, but the event
        // still reaches super.onTouchEvent.
        if(!MainActivity.launched){
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			isTouchEnded = false;
		}else if (e.getAction() == MotionEvent.ACTION_UP) {
			isTouchEnded = true;
		}else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			isFirstComputeScroll = true;
		}
        }
		return super.onTouchEvent(e);		
	}
	
}
