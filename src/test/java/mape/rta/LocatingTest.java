/*
 * Checks how the map screen turns a position into the address field, a marker and the camera,
 * under Robolectric with the device geocoder replaced by TestGeocoder and, where needed, a
 * loopback HTTP server standing in for the web geocoder. Positions come from fixes sent through
 * Start.fix, from taps, long taps and camera moves on MainActivity.mw, or from ended drags on the
 * older map view. Results that arrive later are polled with await, which also runs the main
 * looper. After each test, stop sets GPS_done on every opened activity and stops any web server.
 */
package mape.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.maps.GeoPoint;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs TestGeocoder, so every Geocoder the app creates answers from the static street field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocatingTest.TestGeocoder.class)
public class LocatingTest {
	/** The phone's geocoder: one answer for every Geocoder the app makes, or a failure. */
	@Implements(Geocoder.class)
	public static class TestGeocoder {
		static volatile String street;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
			if (street == null) {
				throw new IOException("no geocoder service");
			}
			if (street.isEmpty()) {
				return Collections.emptyList();
			}
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, street);
			address.setAddressLine(1, "Bogota, Cundinamarca");
			return Collections.singletonList(address);
		}
	}

	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every activity this test opened, so that stop can reach each one.
	 */
	final List<MainActivity> opened = new ArrayList<MainActivity>();
	HttpServer web;
	/**
	 * The last query the web geocoder received, already URL-decoded, so tests can compare what the
	 * app asked for.
	 */
	String webQuery;

	@Before
	public void phone() throws Exception {
		Host.user();
	}

	@After
	public void stop() {
		for (MainActivity main : opened) {
			// Marks locating as done on each opened activity before the next test starts.
			main.GPS_done = true;
		}
		// Only tests that called webGeocoder have a server; stop(0) closes it without waiting.
		if (web != null) {
			web.stop(0);
		}
	}

	MainActivity open() {
		// setup runs create, start and resume, so the activity is live when it is returned.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		opened.add(main);
		return main;
	}

	/** A loopback web geocoder that answers every query with the given JSON; the app's setting points at it. */
	void webGeocoder(String json) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the property.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/maps/api/geocode/json", exchange -> {
			// getRawQuery keeps the percent escapes, and decoding gives the readable form the
			// tests compare, e.g. latlng=4.6571,-74.0554&sensor=false.
			webQuery = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		// A system property stays set for the rest of the JVM, so every test that needs a web
		// geocoder sets it again.
		System.setProperty("rta.geocoder", "http://127.0.0.1:" + web.getAddress().getPort());
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 rounds of 100 ms, about ten seconds. Each round runs posted main-looper
		// work, so results handed to the UI thread land before the next check.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	static String address(MainActivity main) {
		return ((EditText) main.findViewById(R.id.editText1)).getText().toString();
	}

	static void assertMarkerAt(double lat, double lon) {
		boolean found = false;
		for (Marker m : MainActivity.mw.markers) {
			// Uses an exact double comparison, so a marker must sit at exactly the given point;
			// any one matching marker is enough.
			found |= m.position.latitude == lat && m.position.longitude == lon;
		}
		assertTrue(found);
	}

	@Test
	public void aFixFillsTheStreetPartOfTheAddressWithAMarkerAndTheCamera() throws Exception {
		MainActivity main = open();
		// A network fix at 4.6867,-74.0483 makes the shadow answer Calle 100 # 15-20 from
		// Host.user. The field is expected to show Calle 100 # 15-, which is that street without
		// its last two characters.
		Start.fix("network", 4.6867, -74.0483);
		await(() -> address(main).equals("Calle 100 # 15-"));
		assertMarkerAt(4.6867, -74.0483);
		assertEquals(4.6867, MainActivity.mw.camera.target.latitude, 0);
		// Zoom 16 is the level the camera is expected at after a fix.
		assertEquals(16, MainActivity.mw.camera.zoom, 0);
		assertTrue(main.findViewById(R.id.button4).isEnabled());

		// A gps fix is sent before GPS_done is awaited; the test does not wait for GPS_done after
		// the network fix.
		Start.fix("gps", 4.6867, -74.0483);
		await(() -> main.GPS_done);
	}

	@Test
	public void withoutTheDeviceGeocoderTheWebGeocoderAnswers() throws Exception {
		// A null street makes the device geocoder throw, so the address has to come from the web
		// geocoder.
		TestGeocoder.street = null;
		webGeocoder("{\"results\":[{\"formatted_address\":\"Carrera 7 # 72-64, Bogota, Colombia\",\"address_components\":"
				+ "[{\"short_name\":\"Carrera 7 # 72-64\"},{\"short_name\":\"Bogota\"},{\"short_name\":\"Cundinamarca\"}]}]}");
		MainActivity main = open();
		Start.fix("gps", 4.6571, -74.0554);
		await(() -> address(main).equals("Carrera 7 # 72-"));
		// The reverse query is latitude and longitude joined by a comma, then sensor=false.
		assertEquals("latlng=4.6571,-74.0554&sensor=false", webQuery);
		assertMarkerAt(4.6571, -74.0554);
	}

	@Test
	public void withNeitherGeocoderTheAppSaysSo() throws Exception {
		TestGeocoder.street = null;
		// Points the web geocoder at loopback port 1, where this test starts no server, so that
		// lookup fails too.
		System.setProperty("rta.geocoder", "http://127.0.0.1:1");
		open();
		Start.fix("gps", 4.6571, -74.0554);
		// String.valueOf guards the polls that run before any toast, when the latest toast text is
		// null.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Los Servicios de Google no estan disponibles."));
	}

	@Test
	public void aPlaceWithoutAnAddressNeitherFillsTheFieldNorStopsTheApp() throws Exception {
		// An empty street makes the device geocoder answer with an empty address list.
		TestGeocoder.street = "";
		MainActivity main = open();
		main.onMapLongClick(new LatLng(4.6571, -74.0554));
		// The long tap's toast is asserted without await, so it is shown before onMapLongClick
		// returns.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Los Servicios de Google no estan disponibles."));
		// This move also changes the zoom; the toast count is taken after it, so only the next
		// plain move is measured.
		MainActivity.mw.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.6571, -74.0554), 15));
		int toasts = ShadowToast.shownToastCount();
		MainActivity.mw.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(4.6685, -74.0531)));
		// A camera move without a zoom change is geocoded and, with no address found, adds exactly
		// one toast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// GeoPoint takes microdegrees, so 4668500 and -74053100 are 4.6685 and -74.0531.
		MainActivity.onEndDrag(new GeoPoint(4668500, -74053100));

		Start.fix("gps", 4.6867, -74.0483);
		// Even after those empty answers, a fix still moves the camera and places a marker while
		// the field stays empty.
		await(() -> MainActivity.mw.camera.target.latitude == 4.6867);
		assertMarkerAt(4.6867, -74.0483);
		assertEquals("", address(main));
	}

	@Test
	public void aTapOrADragOnTheMapFillsThatPointsAddress() {
		MainActivity main = open();
		// The street is set after open, so the tap is geocoded with it rather than with the one
		// from Host.user.
		TestGeocoder.street = "Carrera 7 # 72-64";
		main.onMapClick(new LatLng(4.6571, -74.0554));
		assertEquals("Carrera 7 # 72-", address(main));
		assertMarkerAt(4.6571, -74.0554);
		assertTrue(main.findViewById(R.id.button4).isEnabled());

		TestGeocoder.street = "Calle 85 # 11-53";
		// A move with a zoom change leaves the address as it was; the plain move below fills in
		// the new point's street.
		MainActivity.mw.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.6571, -74.0554), 15));
		assertEquals("Carrera 7 # 72-", address(main));
		MainActivity.mw.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(4.6685, -74.0531)));
		assertEquals("Calle 85 # 11-", address(main));
		assertMarkerAt(4.6685, -74.0531);

		// With a failing geocoder, a tap shows the unavailable-services toast.
		TestGeocoder.street = null;
		main.onMapClick(new LatLng(4.6, -74.07));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Los Servicios de Google no estan disponibles."));
	}

	@Test
	public void theRecenterImageGoesBackToTheFixAndItsAddress() throws Exception {
		MainActivity main = open();
		Start.fix("gps", 4.6867, -74.0483);
		await(() -> address(main).equals("Calle 100 # 15-"));
		// A tap moves away from the fix, so the recenter click has something to undo.
		main.onMapClick(new LatLng(4.6571, -74.0554));
		// imageView2 is expected to restore the fix's address, camera latitude and marker without
		// any waiting.
		main.findViewById(R.id.imageView2).performClick();
		assertEquals("Calle 100 # 15-", address(main));
		assertEquals(4.6867, MainActivity.mw.camera.target.latitude, 0);
		assertMarkerAt(4.6867, -74.0483);
	}

	@Test
	public void theSearchImageLooksTheAddressUpAndMovesTheCamera() throws Exception {
		// A single partial_match result with a location, which the app is expected to move the
		// camera to.
		webGeocoder("{\"results\":[{\"partial_match\":true,\"geometry\":{\"location\":{\"lat\":4.6571,\"lng\":-74.0554}}}]}");
		MainActivity main = open();
		Start.fix("gps", 4.6867, -74.0483);
		await(() -> main.GPS_done);
		((EditText) main.findViewById(R.id.editText1)).setText("Carrera 7 # 72-41");
		main.findViewById(R.id.imageView1).performClick();
		await(() -> MainActivity.mw.camera.target.latitude == 4.6571);
		// The forward query is the typed text with city and country appended, followed by ka and
		// sensor=false.
		assertEquals("address=Carrera 7 # 72-41, Bogota, Colombia&ka&sensor=false", webQuery);
		// The field keeps the typed text; it is not replaced by a geocoded street.
		assertEquals("Carrera 7 # 72-41", address(main));
		assertTrue(main.findViewById(R.id.button4).isEnabled());

		// The old server is stopped before webGeocoder replaces the field and the property with a
		// new one.
		web.stop(0);
		// This result has no partial_match. The app is expected to reject it, show the not-found
		// toast and leave the camera at 4.6571.
		webGeocoder("{\"results\":[{\"geometry\":{\"location\":{\"lat\":4.7,\"lng\":-74.1}}}]}");
		main.findViewById(R.id.imageView1).performClick();
		await(() -> "Direccion no encontrada. Por favor especifica tu Ubicacion. (Sugerencia: Usa el simbolo #)"
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4.6571, MainActivity.mw.camera.target.latitude, 0);
	}

	@Test
	public void inTheBackgroundANotificationStaysUntilTheServiceIsDone() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		opened.add(controller.get());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing while the service is not done posts notification 0 with the app's title;
		// resuming removes it.
		controller.pause();
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("CityCab", n.extras.getString(Notification.EXTRA_TITLE));
		controller.resume();
		assertNull(shadowOf(nm).getNotification(0));
		// Once service_done is set, pausing posts no notification.
		controller.get().service_done = true;
		controller.pause();
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void theV1MapTracksTouchesOnlyBeforeARequestAndAnEndedDragFillsTheAddress() throws Exception {
		MainActivity main = open();
		MyMapView map = new MyMapView(app, "key");
		// isTouchEnded is private, so the test reads it by reflection.
		java.lang.reflect.Field ended = MyMapView.class.getDeclaredField("isTouchEnded");
		ended.setAccessible(true);
		long t = SystemClock.uptimeMillis();
		// ACTION_UP sets the flag.
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(ended.getBoolean(map));
		// While launched is set, ACTION_DOWN leaves the flag set; once launched is cleared,
		// ACTION_DOWN clears it. launched is static, so it is reset here and does not reach later
		// tests.
		MainActivity.launched = true;
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(ended.getBoolean(map));
		MainActivity.launched = false;
		map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertFalse(ended.getBoolean(map));

		// The same point goes into the static scroll fields and, in microdegrees, into onEndDrag.
		MainActivity.scroll_lat = 4.6685;
		MainActivity.scroll_lon = -74.0531;
		TestGeocoder.street = "Calle 85 # 11-53";
		MainActivity.onEndDrag(new GeoPoint(4668500, -74053100));
		assertEquals("Calle 85 # 11-", address(main));
		assertTrue(main.findViewById(R.id.button4).isEnabled());
	}
}
