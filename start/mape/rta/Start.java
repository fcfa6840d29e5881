// The start: runs the app in its host, Robolectric, set up as a phone, from the launcher activity
// that the manifest names. Not a test: `mvn -q test-compile exec:exec` (see README) runs it.
// It prints the screen's texts and saves target/screen.png, then takes commands on standard input:
// type <view id, or dialog> <text> | click <view id> | dialog <button or item text> | tap <lat> <lon> | back | wait <seconds> | quit
package mape.rta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics lets draw() put real pixels into target/screen.png, the qualifiers give a 360 by
 * 740 dp screen, and HostGeocoder replaces Geocoder's lookups.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.HostGeocoder.class, qualifiers = "w360dp-h740dp")
public class Start {
	static final String DEVICE_ID = "356938035643809";
	/** The phone's storage, kept from one start to the next (mvn clean wipes it). */
	static final File PHONE_FILES = new File("target/phone-files");

	/**
	 * Runs the single test through JUnit so it can start from a plain main; the exit code is 0
	 * only when it finished without an exception.
	 */
	public static void main(String[] args) {
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		System.exit(core.run(Start.class).wasSuccessful() ? 0 : 1);
	}

	/** The phone's part: GPS and network location, a device id, a notification sound. */
	public static void phone() {
		Application app = RuntimeEnvironment.getApplication();
		// Both location features and both providers are turned on so the app finds location
		// available.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		// Robolectric's media player needs media info for a source before it can play it: here the
		// notification sound lasts 500 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The phone's location provider reports a fix. */
	public static void fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Accuracy is in metres.
		location.setAccuracy(20);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
	}

	/** The phone's geocoder: the nearest address of the Bogota data file beside the web geocoder stand-in. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws Exception {
			String[] best = null;
			double bestDistance = Double.MAX_VALUE;
			for (String line : Files.readAllLines(Paths.get("stubs/servers/bogota.txt"))) {
				String[] f = line.split(";");
				// Compares squared degree differences, so no square root is needed: for the fix
				// 4.6867,-74.0483, an entry at 4.69,-74.05 gives 0.0033² + 0.0017² ≈ 1.38e-5.
				double d = Math.pow(Double.parseDouble(f[1]) - lat, 2) + Math.pow(Double.parseDouble(f[2]) - lon, 2);
				// The strict comparison keeps the first of entries that are equally near.
				if (d < bestDistance) {
					best = f;
					bestDistance = d;
				}
			}
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, best[0]);
			address.setAddressLine(1, "Bogota, Cundinamarca");
			address.setAddressLine(2, "Colombia");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Every activity opened, in the order it was opened; screen() picks from them.
	 */
	final List<Activity> screens = new ArrayList<Activity>();
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		phone();
		// Restores what the last run saved, before launching, so the app finds its earlier files.
		copy(PHONE_FILES, app.getFilesDir());
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		show(10);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			// Splits into at most three parts, so typed text keeps its spaces: "type nombre Ana
			// Maria" gives type, nombre, "Ana Maria".
			String[] w = line.trim().split(" ", 3);
			try {
				Activity a = screen();
				View v = w.length > 1 ? a.findViewById(a.getResources().getIdentifier(w[1], "id", app.getPackageName())) : null;
				// The word dialog in place of an id means the first text field of the latest
				// dialog.
				if (w.length > 1 && w[1].equals("dialog")) {
					v = field(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
				}
				if (w[0].equals("type")) {
					((TextView) v).setText(w.length > 2 ? w[2] : "");
				} else if (w[0].equals("click") && v.isShown()) {
					v.performClick();
				} else if (w[0].equals("dialog")) {
					// Dropping the first seven characters ("dialog" and its space) keeps the whole
					// button text, spaces included.
					dialog(line.trim().substring(7));
				} else if (w[0].equals("tap")) {
					((MainActivity) a).onMapClick(new LatLng(Double.parseDouble(w[1]), Double.parseDouble(w[2])));
				} else if (w[0].equals("back")) {
					a.onBackPressed();
				}
			} catch (RuntimeException e) {
				System.out.println("(cannot " + line + " on this screen: " + e + ")");
			}
			// "wait n" lets n seconds pass; every other command lets one second pass.
			show(w[0].equals("wait") ? Integer.parseInt(w[1]) * 10 : 10);
		}
	}

	void open(Intent intent) throws Exception {
		// Setting up one activity may start another, so the loop follows each next started intent
		// until none is left.
		for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
			// An intent with no component is meant for another app, so it is printed and not
			// opened.
			if (intent.getComponent() == null) {
				System.out.println("(the app asks the phone: " + intent + ")");
				continue;
			}
			Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			screens.add(a);
			// MainActivity gets a network fix and then a GPS fix at the same point, half a second
			// apart.
			for (String provider : a instanceof MainActivity ? new String[] { "network", "gps" } : new String[0]) {
				fix(provider, 4.6867, -74.0483);
				pass(5);
			}
		}
	}

	Activity screen() {
		// Stops above index 0, so the first screen is returned even when it is finishing.
		for (int i = screens.size() - 1; i > 0; i--) {
			if (!screens.get(i).isFinishing()) {
				return screens.get(i);
			}
		}
		return screens.get(0);
	}

	void dialog(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Tries -3, -2 and -1, which are the neutral, negative and positive buttons.
		for (int which = -3; which < 0; which++) {
			Button b = d.getButton(which);
			if (b != null && b.getText().toString().equals(text)) {
				b.performClick();
				return;
			}
		}
		CharSequence[] items = shadowOf(d).getItems();
		// Next tries the dialog's list items: each item whose text matches is clicked, and if
		// nothing matches, nothing happens.
		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i].toString().equals(text)) {
				shadowOf(d).clickOnItem(i);
			}
		}
	}

	/** Lets the phone's time run by tenths of a second, then prints and saves the screen. */
	void show(int tenths) throws Exception {
		pass(tenths);
		// Opens the activities started while time ran, so the newest screen is the one printed.
		open(shadowOf(app).getNextStartedActivity());
		Activity a = screen();
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView());
		if (a instanceof MainActivity && MainActivity.mw != null) {
			StringBuilder map = new StringBuilder("[map] camera " + place(MainActivity.mw.camera.target)
					+ " zoom " + MainActivity.mw.camera.zoom + "; markers:");
			for (Marker m : MainActivity.mw.markers) {
				map.append(" ").append(place(m.position));
			}
			System.out.println(map);
		}
		// The latest dialog may already be closed, hence the isShowing check.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			System.out.println("[dialog]");
			print(d.getWindow().getDecorView());
		}
		Toast t = ShadowToast.getLatestToast();
		// A toast with its own TextView gives that view's text; otherwise the shadow's text is
		// used.
		CharSequence toast = t == null ? null : t.getView() instanceof TextView ? ((TextView) t.getView()).getText()
				: ShadowToast.getTextOfLatestToast();
		if (toast != null && toast.length() > 0) {
			System.out.println("[toast] " + toast);
		}
		// Saves storage after each step, so the next start takes up from here.
		copy(app.getFilesDir(), PHONE_FILES);
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's size; drawing the root draws the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static String place(LatLng p) {
		return p.latitude + "," + p.longitude;
	}

	/**
	 * Sleeps for real as well, so threads outside the main looper keep pace with the looper's 100
	 * ms steps.
	 */
	static void pass(int tenths) throws Exception {
		for (int i = 0; i < tenths; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void copy(File from, File to) throws Exception {
		// mkdirs makes sure listFiles does not return null the first time.
		from.mkdirs();
		to.mkdirs();
		for (File f : from.listFiles()) {
			// Copies only top-level entries: a folder is copied as an empty folder, without its
			// contents.
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** The first text field in a dialog. */
	static View field(View v) {
		// Depth first: returns the first EditText found going down the tree, or null if there is
		// none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = field(((ViewGroup) v).getChildAt(i));
			if (f != null) {
				return f;
			}
		}
		return v instanceof EditText ? v : null;
	}

	static void print(View v) {
		// A view that is not visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Only ids whose top byte is 0x7f (for example 0x7f0a0012) belong to the app, so only
			// these are named; framework ids print blank.
			String id = v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
			System.out.println("  " + id + ": " + t.getText() + (t.getError() != null ? "  (" + t.getError() + ")" : "")
					+ (t.isEnabled() ? "" : "  (disabled)"));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i));
		}
	}
}
