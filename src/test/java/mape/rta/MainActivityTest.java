/*
 * Checks the map screen's start-up for a registered user. The name and phone fields are filled
 * from saved files, the splash is launched and the location task is created. Each missing network,
 * provider or location feature brings its own dialog. Also covers the splash timing and the
 * options menu. Every opened activity gets GPS_done set after the test.
 */
package mape.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	final Context app = RuntimeEnvironment.getApplication();
	final List<MainActivity> opened = new ArrayList<MainActivity>();

	@Before
	public void phone() throws Exception {
		// The files are written before any activity opens, because the screen fills the name and
		// phone fields from them.
		Start.phone();
		Host.registered("Ana Ruiz", "3001234567");
	}

	@After
	public void stopLocating() {
		for (MainActivity main : opened) {
			main.GPS_done = true;
		}
	}

	MainActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		opened.add(main);
		return main;
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void opensWithTheUserFilledInTheSplashAndTheLocationTask() {
		MainActivity main = open();
		assertEquals("Ana Ruiz", ((EditText) main.findViewById(R.id.editText2)).getText().toString());
		assertEquals("3001234567", ((EditText) main.findViewById(R.id.editText3)).getText().toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// GPS_Get_2 holds the location task; the next test shows it stays null when there is no
		// network.
		assertNotNull(main.GPS_Get_2);
		// The request button stays disabled until an address is found.
		assertFalse(main.findViewById(R.id.button4).isEnabled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eachMissingPartOfThePhoneShowsItsDialog() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, no task is created and the internet dialog shows.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(open().GPS_Get_2);
		assertEquals("Servicio de Internet no detectado. Revise su conexion.", dialogMessage());

		// Each case restores what the previous one removed, so each dialog comes from one missing
		// part. GPS stays disabled when network is also disabled.
		shadowOf(cm).setActiveNetworkInfo(network);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open();
		assertTrue(dialogMessage().startsWith("Para mayor precision, es necesario habilitar Satelites GPS."));
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		open();
		assertTrue(dialogMessage().startsWith("No cuenta con ningun metodo de Localizacion habilitado."));

		// With both location features missing, the incompatibility dialog is expected even though
		// both providers are off too.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, false);
		open();
		assertEquals("La aplicacion es incompatible con su dispositivo. Disculpe las molestias causadas.", dialogMessage());
	}

	@Test
	public void theSplashClosesAndLetsTheLocationTaskGoOn() {
		MainActivity.running = true;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash posts a 3000 ms delay. After 1 s running is still set; after 1 + 2 = 3 s it
		// is cleared and the splash finishes.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(MainActivity.running);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(MainActivity.running);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void theOptionsMenuIsInflated() {
		// RoboMenu is a plain menu for the activity to inflate its items into.
		Menu menu = new RoboMenu(app);
		assertTrue(open().onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_settings));
	}
}
