/*
 * Runs the single screen of a taxi-request client: it finds the device's position, turns that fix
 * or a map touch into a street address, collects the rider's name, phone and payment choice, and
 * then keeps a text socket open to a dispatch server until the trip ends. Three AsyncTasks do the
 * background work. GPS_Get waits for a location fix and reverse-geocodes it, networking sends the
 * request and turns each server message into dialogs, markers and button changes, and Browse
 * forward-geocodes a typed address. They share state through activity fields: the coordinate pairs
 * dlat/dlon, dlat1/dlon1 and scroll_lat/scroll_lon, the flags GPS_done, connected, msg_send,
 * launched and service_done, and the hidden editText4 that carries outgoing chat text. Order
 * matters: an address must exist and pass validation in send(), which sets launched before it
 * starts networking, and each cancel button raises msg_send before clearing connected so the
 * socket loop writes its last message and then exits.
 */
package mape.rta;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.adsmovil.adsmovilSdk.Adsmovil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three map callbacks so the map found in onCreate reports taps, long presses and
 * camera moves straight to this activity. Each callback places a marker and rewrites the address
 * field only while launched is false, that is, before a request has been sent.
 */
public class MainActivity extends FragmentActivity implements
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnCameraChangeListener {

	/**
	 * Request button (button4), static so the static onEndDrag can enable it after a geocode. It
	 * is disabled in onCreate and is enabled again only by a tap, a long press, a pan, a search
	 * result or a fix result.
	 */
	static Button b4;

	/**
	 * Address field, static for onEndDrag. Geocoded text is written here with a trailing '-'.
	 * While the text still ends with '-', both the request button and send() refuse it, so the
	 * rider must type the rest of the street number.
	 */
	public static EditText et1;
	/**
	 * tv is the custom view inside the shared toast. Every status message sets its text and black
	 * background, re-attaches it with setView and calls show_toast(). tv2 starts as textView2 and
	 * is rebound to button2 when the rider agrees to wait for an offered car.
	 */
	TextView tv, tv2, tv7;
	int i;
	Toast toast;
	private TimerTask mTt;

	GroundOverlay goo;

	byte[] image;

	/**
	 * Set in onCreate when the device reports a GPS receiver. GPS_Get then also listens to the GPS
	 * provider, and it treats a network fix as final only while this flag is false.
	 */
	static Boolean GPS_on = false;
	/**
	 * Stop flag for GPS_Get's polling loop. It is written from the UI thread by send(), the cancel
	 * and exit paths and onResume, and from the task itself once it accepts a final fix. It is
	 * volatile so the background loop sees the change. onResume starts a new GPS_Get only when
	 * this flag is true and no request has been launched.
	 */
	volatile Boolean GPS_done;

	/**
	 * Latest device fix, written by the location listener. When the rider has picked a point,
	 * networking overwrites these with scroll_lat/scroll_lon, so after a request they hold the
	 * pickup point that was sent to the server.
	 */
	static Double dlat = null;
	static Double dlon = null;

	/**
	 * Second copy of the device fix, written only by the location listener. The fix marker client1
	 * and nuevo_movil use it to return the camera to the device.
	 */
	static Double dlat1 = null;
	static Double dlon1 = null;

	/**
	 * Point chosen by a tap, a long press, a pan or an address search; the map callbacks round it
	 * to six decimals. Null means no point was chosen. The recenter image clears both values so
	 * the device fix is sent instead.
	 */
	public static Double scroll_lat = null;
	public static Double scroll_lon = null;

	EditText et3;

	/**
	 * Static so onEndDrag, which has no instance, can reach the geocoder and the map. mw is null
	 * when the map cannot be created; onCreate treats that as a stop condition and onResume tries
	 * to fetch it again.
	 */
	public static Geocoder s_geocoder;
	public static GoogleMap mw;
	static Button b8;

	/**
	 * taxi marks the assigned car and is replaced on each position message. client marks a tapped
	 * or recentred point, client1 the device fix and client2 the camera centre after a pan.
	 * Removing a marker that was never created throws, so the removals sit in try blocks that
	 * discard the exception.
	 */
	Marker taxi;
	Marker client1;
	Marker client;
	Marker client2;

	/**
	 * Fields of the latest server message, split on ';'. networking.onProgressUpdate fills them
	 * and reads the position, offer and phone fields from them.
	 */
	String[] data_split;
	String[] data_split1;

	Double tlat = null;
	Double tlon = null;

	Double tlat1 = null;
	Double tlon1 = null;

	Float lat = null;
	Float lon = null;

	public static Drawable dw;
	public static Drawable dw2;

	/**
	 * True while networking's read loop should keep running. It is set once the socket opens. It
	 * is cleared by the cancel, exit and end-of-trip paths, and by the loop itself when the server
	 * closes the stream.
	 */
	volatile Boolean connected = false;

	/**
	 * Lengths of the saved name, phone and extra text. Each is stored as a single byte by
	 * write(int) and read back with read(), so a stored length lies between 0 and 255.
	 */
	int name_size = 0;
	int tel_size = 0;
	int extra_size = 0;

	/**
	 * False until send() accepts a request. From then on, map touches no longer move the address,
	 * and onResume no longer restarts GPS_Get.
	 */
	public static Boolean launched;

	/**
	 * Number quoted to the rider in the no-car and cancelled messages. The served-area check in
	 * GPS_Get assigns it again.
	 */
	int PBX = 8111111;

	/**
	 * Address text sent to the server. networking reads it from et1 just before writing the
	 * request, and GPS_Get stores the geocoded street here.
	 */
	String ad = null;

	/**
	 * Handles to the running tasks, so the cancel and exit paths can stop them. Each handle is
	 * null until its task is first started, which is why most of the cancel calls sit in try
	 * blocks.
	 */
	AsyncTask<Void, String, Void> networking_2;
	AsyncTask<Void, String, Void> networking1;

	AsyncTask<Void, String, Void> Browse;
	AsyncTask<Void, String, Void> GPS_Get_2;

	/**
	 * Dispatch server host. It comes from the rta.server system property, with a built-in
	 * fallback, and networking opens port 12000 on it. The served-area check reassigns it to that
	 * same fallback literal.
	 */
	String IP = System.getProperty("rta.server", "203.0.113.10");

	ImageView imageView1;

	String valor;
	String placa;

	/**
	 * Outbox flag. A UI path writes text into editText4 and sets this flag; on its next turn,
	 * networking's loop sends that text as client_msg and clears the flag, but only after a
	 * successful write.
	 */
	volatile Boolean msg_send = false;

	/**
	 * Description of the assigned car (plate, driver and car number) built from server messages.
	 * button8 shows it, and the share button includes it in its text.
	 */
	String mobile = "";

	PowerManager.WakeLock wl;

	String IMEI = "";

	/**
	 * Text of the notification that onPause posts while service_done is false. It changes at each
	 * step of the request.
	 */
	String notif_text = "CityCab";

	/**
	 * When true, onPause posts no notification. It is set once a flow ends, and whenever the
	 * screen is being closed.
	 */
	Boolean service_done = false;

	/**
	 * Car phone number, taken from field 5 of a position message; button7 opens the dialler with
	 * it.
	 */
	String mobile_tel = "";

	/**
	 * Address last derived from the device fix. The recenter image puts it back into et1 while no
	 * request has been launched.
	 */
	String gps_ad = "";

	static volatile Boolean running = true;

	/**
	 * Zoom seen at the last camera change; onCameraChange compares against it to tell a zoom from
	 * a pan. It starts at 0, so the first camera change only records the zoom and does not geocode
	 * anything.
	 */
	Double cam_lat = null;
	Double cam_lon = null;
	Float cam_zoom = 0f;

	/**
	 * Each flag is raised just before the app moves the camera itself (tap, long press, recenter,
	 * search). The next onCameraChange clears all four and skips geocoding, so the app's own
	 * animation is not treated as a pan.
	 */
	Boolean click = false;
	Boolean longclick = false;
	Boolean recenter = false;
	Boolean search = false;

	/**
	 * City and department names. city is appended to every address search. Only when city is empty
	 * does a geocoded fix choose it and decide whether the area is served.
	 */
	String city = "Bogota";
	String dep = "Cundinamarca";

	/**
	 * Counts the network fixes that were geocoded while GPS_Get waits for a GPS fix. Only the
	 * first one, found while the count is 0, is geocoded.
	 */
	int networkFallbackTried = 0;

	Boolean manual_close = false;

	int band = 0;

	static Integer timecon = 10;
	Integer timecon1 = 120;
	int band1 = 0;
	int band2 = 0;
	Integer time = 900;
	Integer timetext = 10;

	static Timer timercon;

	private Timer mTimer;

	/**
	 * Builds the screen and wires every button, then checks three things in order: network, Play
	 * services and the map. Each failing check shows a non-cancellable dialog whose button
	 * finishes the activity, and the later checks are skipped. Only when all three pass does it
	 * load the saved profile, check the location providers and start GPS_Get.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout ll = (LinearLayout) findViewById(R.id.MainLayout);
		setContentView(R.layout.activity_main);

		et1 = (EditText) findViewById(R.id.editText1);
		et1.requestFocus();

		// Builds the view for the shared toast: centred white text at 20dp with 10px padding. The
		// toast is placed at the top centre, 180px down, and shown for LENGTH_SHORT each time.
		tv = new TextView(this);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tv.setPadding(10, 10, 10, 10);

		toast = new Toast(this);
		toast.setView(tv);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 180);

		imageView1 = (ImageView) findViewById(R.id.imageView1);

		Adsmovil.trackApplication(2769L, getApplicationContext());

		Button b6 = (Button) findViewById(R.id.button6);
		
		// Cancel-service button, shown once a car is assigned. On 'Si' it hides the trip controls,
		// restores the post-trip buttons, drops the taxi marker and sends 'cancel' to the server
		// through the chat channel.
		b6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setTitle("Atencion");
				dialog.setMessage("Esta seguro/a de cancelar su Servicio?");
				dialog.setCancelable(false);
				dialog.setPositiveButton("Si",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {

								TextView tv2 = (TextView) findViewById(R.id.textView2);
								TextView tv7 = (TextView) findViewById(R.id.textView7);

								b8.setVisibility(View.INVISIBLE);
								tv2.setVisibility(View.INVISIBLE);
								tv7.setVisibility(View.INVISIBLE);

								tv.setText("Su Solicitud"
										+ " ha sido Cancelada. Gracias por usar nuestros servicios.");
								tv.setBackgroundColor(Color.BLACK);
								toast.setView(tv);
								show_toast();

								// Clearing the text and setting service_done stops onPause from
								// posting a notification for a cancelled trip.
								notif_text = "";

								service_done = true;

								final Button bt1 = (Button) findViewById(R.id.button1);
								final Button bt5 = (Button) findViewById(R.id.button5);
								bt1.setVisibility(View.VISIBLE);
								bt5.setVisibility(View.VISIBLE);

								Button b10 = (Button) findViewById(R.id.button10);
								b10.setVisibility(View.VISIBLE);

								try {
									taxi.remove();
									mTimer.cancel();
								} catch (Exception e) {
								}

								final Button bt6 = (Button) findViewById(R.id.button6);
								bt6.setVisibility(View.INVISIBLE);

								final Button bt2 = (Button) findViewById(R.id.button2);
								bt2.setVisibility(View.INVISIBLE);

								final Button bt7 = (Button) findViewById(R.id.button7);
								bt7.setVisibility(View.INVISIBLE);

								final Button btt = (Button) findViewById(R.id.button4);
								btt.setVisibility(View.INVISIBLE);

								final Button bt9 = (Button) findViewById(R.id.button9);
								bt9.setVisibility(View.INVISIBLE);

								final Button bt11 = (Button) findViewById(R.id.button11);
								bt11.setVisibility(View.INVISIBLE);

								// The cancel word travels like a chat message: it is written into
								// editText4, and msg_send is raised before connected is cleared.
								// networking's loop checks msg_send after its read step even when
								// connected is false, so it sends this text on its last turn and
								// then leaves the loop.
								EditText et4 = (EditText) findViewById(R.id.editText4);
								et4.setText("cancel");

								msg_send = true;
								connected = false;

								// The 500 ms pause on the UI thread gives that loop, which sleeps
								// 50 ms per turn, time to write the cancel text and close the
								// socket before cancel(true) interrupts it.
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {

									e.printStackTrace();
								}

								networking_2.cancel(true);

							}
						});
				dialog.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				dialog.show();

			}
		});

		Button b2 = (Button) findViewById(R.id.button2);
		// Compose button. The typed text goes into editText4, and msg_send hands it to networking,
		// which sends it as 'client_msg ;text;phone'. msg() does the same for a click handler
		// wired from the layout.
		b2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final EditText input = new EditText(MainActivity.this);
				input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				AlertDialog.Builder dg = new AlertDialog.Builder(
						MainActivity.this);
				dg.setTitle("Redactar Mensaje");
				dg.setView(input);

				dg.setNeutralButton("Enviar",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								EditText et4 = (EditText) findViewById(R.id.editText4);
								et4.setText(input.getText().toString());
								msg_send = true;
								dialog.dismiss();
							}
						});
				dg.show();
			}
		});

		b8 = (Button) findViewById(R.id.button8);
		// Shows the assigned car and a security key made from the last two characters of the phone
		// field; for example, 3001234567 gives 67. The request button refuses phone numbers
		// shorter than ten characters, so the substring has two characters to take.
		b8.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dg = new AlertDialog.Builder(
						MainActivity.this);
				dg.setTitle("Informacion Del Movil");
				dg.setCancelable(false);
				dg.setMessage("Su movil asignado es:\n" + mobile
						+ "\nSu clave de seguridad es: "
						+ et3.getText().toString()
								.substring(et3.getText().toString().length() - 2));
				dg.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dg.show();

			}
		});

		Button b7 = (Button) findViewById(R.id.button7);
		// Opens the dialler with the car's phone (mobile_tel). ACTION_DIAL fills in the number but
		// does not place the call.
		b7.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent calling = new Intent(Intent.ACTION_DIAL);
				calling.setData(Uri.parse("tel:" + mobile_tel));
				startActivity(calling);

			}
		});

		ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
		// Recenter control. It clears the chosen point so the device fix is used again, zooms to
		// that fix at level 16 and drops marker client there. Before launch, it also puts the
		// fix-derived address back into et1. recenter makes the next camera change skip geocoding.
		imageView2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					client1.remove();
					client.remove();
					client2.remove();
				} catch (Exception e) {
				}
				if ((dlat != null) && (dlon != null)) {
					recenter = true;
					scroll_lat = null;
					scroll_lon = null;

					final LatLng latlng = new LatLng(dlat, dlon);
					mw.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng,
							16));

					client = mw.addMarker(new MarkerOptions()
							.position(latlng)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.alert)));

					if (!launched) {
						EditText et1 = (EditText) findViewById(R.id.editText1);
						et1.setText(gps_ad);
						et1.setSelection(et1.getText().length());
					}
				}

			}
		});

		// Request button. Validation runs in order: an address still ending in '-' opens a dialog
		// that returns focus to the address; an empty name or phone gives one toast; a phone under
		// ten characters gives another. Only after all three pass is the payment choice asked.
		final Button button4 = (Button) findViewById(R.id.button4);
		button4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					taxi.remove();
				} catch (Exception e) {
				}

				final EditText et1 = (EditText) findViewById(R.id.editText1);
				final EditText et2 = (EditText) findViewById(R.id.editText2);
				// Assigns the field et3, which button8 later reads for the security key.
				et3 = (EditText) findViewById(R.id.editText3);

				if (et1.getText().toString().endsWith("-")) {

					AlertDialog.Builder msj_info_dir = new AlertDialog.Builder(
							MainActivity.this);
					msj_info_dir
							.setTitle("Direccion Incompleta");
					msj_info_dir
							.setMessage("Por favor completar la Informacion");
					msj_info_dir.setCancelable(false);
					msj_info_dir.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									et1.requestFocus();
								}
							});
					msj_info_dir.show();

				} else if (et2.getText().toString().equals("")
						|| et3.getText().toString().equals("")) {

					CharSequence alert = "Por favor completar todos los campos requeridos.";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(MainActivity.this, alert,
							duration);
					toast.show();

				} else {

					if (et3.getText().length() < 10) {

						CharSequence alert = "Por favor ingrese un numero de celular valido.";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(MainActivity.this, alert,
								duration);
						toast.show();

					} else {

						// Picking a payment option writes 'Tipo de pago: \n<option>' into
						// textView8. networking later splits that text on the newline and sends
						// the second part, for example 'Efectivo', as the request's last field.
						// send() runs straight after, repeating the checks and adding the tip-text
						// check.
						final CharSequence[] items = { "Vale", "Efectivo" };

						AlertDialog.Builder dialog = new AlertDialog.Builder(
								MainActivity.this);
						dialog.setTitle("Escoja una Opcion de Pago:");
						// -1 preselects nothing, so send() runs only after the rider taps one of
						// the two options.
						dialog.setSingleChoiceItems(items, -1,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										TextView tv8 = (TextView) findViewById(R.id.textView8);
										tv8.setText("Tipo de pago: \n"
												+ items[which].toString());

										tv8.setVisibility(View.INVISIBLE);

										final Button b3 = (Button) findViewById(R.id.button3);
										b3.setVisibility(View.INVISIBLE);

										dialog.dismiss();

										send(b3);

									}
								});
						dialog.show();

					}

				}

			}
		});

		Button b9 = (Button) findViewById(R.id.button9);
		// Cancel-search button, shown while waiting for a car. Besides sending the cancel message,
		// it stops GPS_Get, removes notification 0 and brings back the post-trip buttons.
		b9.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setTitle("Atencion");
				dialog.setMessage("Esta seguro de cancelar la busqueda?");
				dialog.setCancelable(false);
				dialog.setPositiveButton("Si",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {

								service_done = true;

								try {
									taxi.remove();
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								EditText et4 = (EditText) findViewById(R.id.editText4);
								et4.setText("cancel");

								msg_send = true;
								connected = false;

								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {

									e.printStackTrace();
								}

								try {
									networking_2.cancel(true);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// GPS_done ends GPS_Get's polling loop, and cancel(true) also
								// interrupts any sleep or blocking call the task is in.
								GPS_done = true;

								try {

									GPS_Get_2.cancel(true);
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									nm.cancel(0);
								} catch (Exception e) {
									e.printStackTrace();
								}

								final Button btt = (Button) findViewById(R.id.button1);
								btt.setVisibility(View.VISIBLE);

								final Button bt5 = (Button) findViewById(R.id.button5);
								bt5.setVisibility(View.VISIBLE);

								TextView tv2 = (TextView) findViewById(R.id.textView2);
								b8.setVisibility(View.INVISIBLE);
								tv2.setVisibility(View.INVISIBLE);

								tv.setText("Su busqueda ha sido cancelada. Lamentamos no poder colaborarle.\n"
										+ "Gracias por usar nuestros servicios.");
								tv.setBackgroundColor(Color.BLACK);
								toast.setView(tv);
								show_toast();

								final Button bt9 = (Button) findViewById(R.id.button9);
								bt9.setVisibility(View.INVISIBLE);

								final Button bt11 = (Button) findViewById(R.id.button11);
								bt11.setVisibility(View.INVISIBLE);

								Button b10 = (Button) findViewById(R.id.button10);
								b10.setVisibility(View.VISIBLE);

							}
						});
				dialog.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				dialog.show();

			}
		});

		Button b5 = (Button) findViewById(R.id.button5);
		// Share button: sends plain text naming the assigned car through whichever app the rider
		// picks from the chooser.
		b5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, "");
				share.putExtra(
						Intent.EXTRA_TEXT,
						"Me ha Recogido el movil#"
								+ mobile
								+ ". Si tienes telefono Android, animate a probar la aplicacion de  CityCab Usuario para pedir tu Taxi Seguro\nhttps://play.google.com/store/apps/details?id=mape.rta");

				startActivity(Intent.createChooser(share,
						"Elija el medio para compartir: "));

			}
		});

		Button b1 = (Button) findViewById(R.id.button1);
		// Rating button: opens an email with a 1 to 4 rating prompt, addressed to the contact
		// address.
		b1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "contacto@citycab.example" });
				email.putExtra(Intent.EXTRA_SUBJECT,
						"Contacto Cliente CityCab Android");
				email.putExtra(
						Intent.EXTRA_TEXT,
						"Por favor califique nuestro servicio. \n\n"
								+ "1. Excelente  2.Bueno  3. Regular  4.Malo.\n\n Gracias por usar nuestros servicios.\n\n");

				// need this to prompts email client only
				email.setType("message/rfc822");

				startActivity(Intent.createChooser(email,
						"Elija su cuenta de correo: "));

			}
		});

		final Button bt_gps = (Button) findViewById(R.id.button11);

		// Must be false before GPS_Get starts, or its polling loop ends at once.
		GPS_done = false;

		// Keeps the screen on while this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		s_geocoder = new Geocoder(MainActivity.this);

		et1 = (EditText) findViewById(R.id.editText1);

		dw = getResources().getDrawable(R.drawable.green_arrow_down);
		dw2 = getResources().getDrawable(R.drawable.taxi_2);

		// No request is in progress yet, so map touches and fixes may rewrite the address.
		launched = false;

		b4 = (Button) findViewById(R.id.button4);

		// The splash activity starts on top of this one; the setup below still runs behind it.
		Intent splash = new Intent(MainActivity.this, SplashActivity.class);
		startActivity(splash);

		{
			final EditText et1 = (EditText) findViewById(R.id.editText1);
			final EditText et2 = (EditText) findViewById(R.id.editText2);
			final EditText et3 = (EditText) findViewById(R.id.editText3);

			// IME_ACTION_NEXT moves the keyboard from address to name to phone. The soft keyboard
			// starts hidden.
			et1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			et2.setImeOptions(EditorInfo.IME_ACTION_NEXT);

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			tv2 = (TextView) findViewById(R.id.textView2);

			final TextView tv3 = (TextView) findViewById(R.id.textView3);
			final TextView tv4 = (TextView) findViewById(R.id.textView4);
			final TextView tv5 = (TextView) findViewById(R.id.textView5);
			final TextView tv6 = (TextView) findViewById(R.id.textView6);
			final TextView tv8 = (TextView) findViewById(R.id.textView8);

			// getMap() returns null when the map cannot be created, and the third check below
			// relies on that.
			mw = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapview)).getMap();

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo() returns null when no network is active; that is the only
			// condition tested here.
			NetworkInfo info = cm.getActiveNetworkInfo();

			// THESE LINES ARE TO VERIFY THAT INTERNET CONNECTION IS AVAILABLE.
			if (info == null) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setCancelable(false);
				dialog.setTitle("Atencion");
				dialog.setMessage("Servicio de Internet no detectado. Revise su conexion.");
				dialog.setCancelable(false);
				dialog.setNeutralButton("Salir",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								service_done = true;
								MainActivity.this.finish();

							}
						});

				dialog.show();
				dialog = null;
			} else {

				// THIS LINE CHECKS THAT GOOGLE PLAY SERVICES IS
				// INSTALLED AND AVAILABLE
				if (GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(MainActivity.this) != ConnectionResult.SUCCESS) {

					AlertDialog.Builder dialog = new AlertDialog.Builder(
							MainActivity.this);
					dialog.setCancelable(false);
					dialog.setTitle("Atencion");
					dialog.setMessage("Es necesario instalar los Servicios de Google Play para el correcto funcionamiento de la aplicacion.");
					dialog.setCancelable(false);
					dialog.setNeutralButton("Instalar",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
									service_done = true;
									MainActivity.this.finish();

								}
							});

					dialog.show();
					dialog = null;
				} else {

					// THIS LINE CHECKS THAT GOOGLE MAPS IS
					// INSTALLED AND AVAILABLE
					if (mw == null) {

						AlertDialog.Builder dialog = new AlertDialog.Builder(
								MainActivity.this);
						dialog.setCancelable(false);
						dialog.setTitle("Atencion");
						dialog.setMessage("Es necesario actualizar Google Maps para el correcto funcionamiento de la aplicacion.");
						dialog.setCancelable(false);
						dialog.setNeutralButton("Actualizar",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
										service_done = true;
										MainActivity.this.finish();

									}
								});

						dialog.show();
						dialog = null;

					} else {

						mw.setOnMapLongClickListener(this);
						mw.setOnMapClickListener(this);
						mw.setOnCameraChangeListener(this);

						// The device ID read here is sent as the third field of every 'near'
						// request.
						TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						IMEI = mngr.getDeviceId();

						tv3.setText("");
						tv4.setText("");
						tv5.setText("");
						tv6.setText("");
						// Disabled until a tap, a pan, a search or a fix result supplies an
						// address.
						b4.setEnabled(false);

						// Restores the name and phone saved by the previous send(). The size files
						// hold one byte each, and buffers of those sizes are read from the name
						// and tel files; for example, an 8-character name was stored with size
						// byte 8. On first run the files are missing, and the
						// FileNotFoundException leaves the fields empty. Any other I/O error is
						// rethrown and propagates out of onCreate.
						try {
							FileInputStream fos = openFileInput("name_size");
							name_size = fos.read();
							fos.close();

							fos = openFileInput("tel_size");
							tel_size = fos.read();
							fos.close();

							fos = openFileInput("extra_size");
							extra_size = fos.read();
							fos.close();

							fos.close();

							fos = openFileInput("name");

							byte[] buffer = new byte[name_size];
							fos.read(buffer, 0, buffer.length);

							et2.setText(new String(buffer), BufferType.EDITABLE);

							fos.close();

							fos = openFileInput("tel");

							byte[] buf = new byte[tel_size];
							fos.read(buf, 0, buf.length);

							et3.setText(new String(buf), BufferType.EDITABLE);

							fos.close();

							fos = openFileInput("extra");

							byte[] b = new byte[extra_size];
							fos.read(b, 0, b.length);

							fos.close();

							fos.close();

						} catch (FileNotFoundException e2) {
							e2.printStackTrace();

						} catch (IOException e2) {
							e2.printStackTrace();
							throw new RuntimeException(e2);
						}

						LocationManager LM = (LocationManager) getSystemService(LOCATION_SERVICE);
						final PackageManager pkm = getPackageManager();

						// With a GPS receiver present, the rider is prompted to enable whichever
						// location provider is off. If both are off, one 'Habilitar' prompt
						// appears; otherwise a yes/no prompt names the missing provider. A
						// SecurityException from the provider query falls back to checking network
						// location only.
						if (pkm
								.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {

							MainActivity.GPS_on = true;

							try {

								if ((!LM.isProviderEnabled(LocationManager.GPS_PROVIDER))
										&& (!LM.isProviderEnabled("network"))) {

									AlertDialog.Builder dialog = new AlertDialog.Builder(
											MainActivity.this);
									dialog.setCancelable(false);
									dialog.setTitle("Atencion");
									dialog.setMessage("No cuenta con ningun metodo de Localizacion habilitado. Por favor, active Satalites GPS y Localizacion de Google.");
									dialog.setCancelable(false);
									dialog.setNeutralButton("Habilitar",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													startActivity(new Intent(
															Settings.ACTION_LOCATION_SOURCE_SETTINGS));

												}
											});

									dialog.show();
									dialog = null;

								} else if ((!LM
										.isProviderEnabled(LocationManager.GPS_PROVIDER))) {

									AlertDialog.Builder dialog = new AlertDialog.Builder(
											MainActivity.this);
									dialog.setCancelable(false);
									dialog.setTitle("Atencion");
									dialog.setMessage("Para mayor precision, es necesario habilitar Satelites GPS. Desea habilitarlo?");
									dialog.setCancelable(false);
									dialog.setPositiveButton("Si",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													startActivity(new Intent(
															Settings.ACTION_LOCATION_SOURCE_SETTINGS));

												}

											});

									dialog.setNegativeButton("No",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();

												}
											});

									dialog.show();
									dialog = null;

								} else if ((!LM
										.isProviderEnabled("network"))) {

									AlertDialog.Builder dialog = new AlertDialog.Builder(
											MainActivity.this);
									dialog.setCancelable(false);
									dialog.setTitle("Atencion");
									dialog.setMessage("Para mayor rapidez, es necesario habilitar Localizacion de Google. Desea habilitarla?");
									dialog.setCancelable(false);
									dialog.setPositiveButton("Si",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													startActivity(new Intent(
															Settings.ACTION_LOCATION_SOURCE_SETTINGS));

												}
											});

									dialog.setNegativeButton("No",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();

												}
											});

									dialog.show();
									dialog = null;

								}

							} catch (SecurityException e2) {

								if ((!LM.isProviderEnabled("network"))) {

									AlertDialog.Builder dialog = new AlertDialog.Builder(
											MainActivity.this);
									dialog.setCancelable(false);
									dialog.setTitle("Atencion");
									dialog.setMessage("Por favor, habilite la Localizacion de Google para poder conocer su ubicacion.");
									dialog.setCancelable(false);
									dialog.setPositiveButton("Si",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													startActivity(new Intent(
															Settings.ACTION_LOCATION_SOURCE_SETTINGS));

												}
											});

									dialog.setNegativeButton("No",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();

												}
											});

									dialog.show();
									dialog = null;

								}

							}

						} else if ((!pkm
								.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
								&& (!pkm
										.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))) {

							AlertDialog.Builder dialog = new AlertDialog.Builder(
									MainActivity.this);
							dialog.setTitle("Atencion");
							dialog.setMessage("La aplicacion es incompatible con su dispositivo. Disculpe las molestias causadas.");
							dialog.setCancelable(false);
							dialog.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dg,
												int which) {
											service_done = true;
											MainActivity.this.finish();

										}
									});

							dialog.show();
							dialog = null;

						} else if ((!LM.isProviderEnabled("network"))) {

							AlertDialog.Builder dialog = new AlertDialog.Builder(
									MainActivity.this);
							dialog.setCancelable(false);
							dialog.setTitle("Atencion");
							dialog.setMessage("Por favor, habilite la Localizacion de Google para poder conocer su ubicacion.");
							dialog.setCancelable(false);
							dialog.setPositiveButton("Si",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0,
												int arg1) {
											startActivity(new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS));

										}
									});

							dialog.setNegativeButton("No",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

										}
									});

							dialog.show();
							dialog = null;

						}

						// Started after every branch of the location checks, including those that
						// only show a prompt. GPS_Get_2 keeps the handle for the cancel and exit
						// paths.
						GPS_Get_2 = new GPS_Get().execute();
					}

				}
			}

		}

	}

	/**
	 * While a flow is unfinished (service_done false), leaving the screen posts notification 0
	 * with notif_text, and tapping it brings back MainActivity. Every notification here uses id 0,
	 * so each new one replaces the last, and onResume removes it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (!service_done) {

			NotificationCompat.Builder bd = new NotificationCompat.Builder(this);

			bd.setSmallIcon(R.drawable.d_ico_s);
			bd.setContentTitle("CityCab");
			bd.setContentText(notif_text);
			bd.setTicker(notif_text);

			Intent result = new Intent(this, MainActivity.class);

			PendingIntent pi = PendingIntent.getActivity(this, 0, result,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			bd.setContentIntent(pi);
			nm.notify(0, bd.build());

		}

	}

	/**
	 * Clears notification 0, fetches the map again if onCreate could not, and forwards onResume to
	 * the map fragment. Before a request is launched, a finished GPS_Get (GPS_done true) is
	 * replaced by a new one, so the address follows the device after a return to the screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);

		if (mw == null) {
			mw = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapview)).getMap();
		}

		getSupportFragmentManager().findFragmentById(R.id.mapview).onResume();

		if (launched) {

		} else {

			if (GPS_done == true) {

				GPS_done = false;
				GPS_Get_2 = new GPS_Get().execute();

			}

		}

	}

	/**
	 * Back asks before closing. On 'Si' it stops the socket loop and GPS_Get and clears the
	 * notification. It then finishes the activity held in Login_Activity.estaact and ends the
	 * process with System.exit(0); super.onBackPressed is not called.
	 */
	@Override
	public void onBackPressed() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Atencion");
		dialog.setMessage("Desea cerrar la aplicacion?");
		dialog.setCancelable(false);
		dialog.setPositiveButton("Si",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {

						service_done = true;

						connected = false;

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

						try {
							networking_2.cancel(true);
						} catch (Exception e) {
							e.printStackTrace();
						}

						GPS_done = true;

						try {

							GPS_Get_2.cancel(true);
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {

							NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

							nm.cancel(0);
						} catch (Exception e) {
							e.printStackTrace();
						}

						Login_Activity.estaact.finish();
						System.exit(0);

					}
				});
		dialog.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		dialog.show();

	}

	/**
	 * Returning false keeps the options menu from being shown, whatever onCreateOptionsMenu
	 * inflated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return false;
	}

	/**
	 * A tap before launch picks the pickup point. It clears old markers, stores the rounded point,
	 * moves the camera (with click raised so onCameraChange skips that move), drops marker client
	 * and writes the reverse-geocoded street into et1. Any failure, including an empty geocoder
	 * result that makes get(0) throw, shows the 'services unavailable' toast.
	 */
	public void onMapClick(LatLng point) {
		try {
			client1.remove();
			client.remove();
			client2.remove();
		} catch (Exception e) {

		}

		if (!launched) {

			click = true;
			try {

				// Forcing '.' as the decimal separator keeps Double.valueOf able to parse the text
				// under any locale. The pattern keeps at most six decimals and drops trailing
				// zeros; for example, 4.6097102345 becomes "4.60971".
				DecimalFormatSymbols s = new DecimalFormatSymbols();
				s.setDecimalSeparator('.');
				DecimalFormat df = new DecimalFormat("#.######", s);

				scroll_lat = Double.valueOf(df.format(point.latitude));
				scroll_lon = Double.valueOf(df.format(point.longitude));

				mw.animateCamera(CameraUpdateFactory.newLatLng(point));

				client = mw.addMarker(new MarkerOptions()
						.position(point)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.alert)));

				String address = "";
				address = s_geocoder.getFromLocation(scroll_lat.doubleValue(),
						scroll_lon.doubleValue(), 1).get(0).toString();

				// The quoted text in the Address string is taken as the first address line, split
				// on '-' and cut after the first part. For example, "Calle 10 #5-20" leaves "Calle
				// 10 #5-", and the rider must complete the number.
				String[] ad_split;
				ad_split = address.split("\"")[1].split("\\-");

				et1.setText(ad_split[0] + "-");
				et1.setSelection(et1.getText().length());

				b4.setEnabled(true);

			} catch (Exception e) {

				CharSequence alert = "Los Servicios de Google no estan disponibles. Si es posible, reinicie su dispositivo e intentelo de nuevo.";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this, alert, duration);
				toast.show();

			}

		}

	}

	/**
	 * Same steps as onMapClick, with longclick as the camera flag; here the old markers are
	 * removed only before launch.
	 */
	public void onMapLongClick(LatLng point) {

		if (!launched) {

			try {
				client1.remove();
				client.remove();
				client2.remove();
			} catch (Exception e) {

			}

			longclick = true;
			try {

				DecimalFormatSymbols s = new DecimalFormatSymbols();
				s.setDecimalSeparator('.');
				DecimalFormat df = new DecimalFormat("#.######", s);

				scroll_lat = Double.valueOf(df.format(point.latitude));
				scroll_lon = Double.valueOf(df.format(point.longitude));

				mw.animateCamera(CameraUpdateFactory.newLatLng(point));

				client = mw.addMarker(new MarkerOptions()
						.position(point)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.alert)));

				String address = "";
				address = s_geocoder.getFromLocation(scroll_lat.doubleValue(),
						scroll_lon.doubleValue(), 1).get(0).toString();

				String[] ad_split;
				ad_split = address.split("\"")[1].split("\\-");

				et1.setText(ad_split[0] + "-");
				et1.setSelection(et1.getText().length());

				b4.setEnabled(true);

			} catch (Exception e) {

				CharSequence alert = "Los Servicios de Google no estan disponibles. Si es posible, reinicie su dispositivo e intentelo de nuevo.";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this, alert, duration);
				toast.show();
			}

		}

	}

	/**
	 * Handles the camera settling. A move the app made itself (any flag raised) only clears the
	 * flags. A zoom change only records the new zoom. A pan at unchanged zoom drops client2 at the
	 * centre and reverse-geocodes it into et1. For example, at zoom 16 a zoom to 17 is just
	 * stored, while a drag at 17 rewrites the address.
	 */
	public void onCameraChange(CameraPosition position) {

		try {
			// client2 is removed on every camera change, before and after launch.
			client2.remove();
		} catch (Exception e1) {
		}

		if (!launched) {
			if (click || longclick || recenter || search) {

				click = false;
				longclick = false;
				recenter = false;
				search = false;

			} else {

				if (position.zoom != cam_zoom.floatValue()) {
					cam_zoom = position.zoom;
				} else {

					try {
						try {
							client1.remove();
							client.remove();
						} catch (Exception e) {
						}

						DecimalFormatSymbols s = new DecimalFormatSymbols();
						s.setDecimalSeparator('.');
						DecimalFormat df = new DecimalFormat("#.######", s);

						scroll_lat = Double
								.valueOf(df.format(position.target.latitude));
						scroll_lon = Double
								.valueOf(df.format(position.target.longitude));

						client2 = mw.addMarker(new MarkerOptions()
								.position(position.target)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.alert)));

						String address = "";
						address = s_geocoder.getFromLocation(
								scroll_lat.doubleValue(),
								scroll_lon.doubleValue(), 1).get(0).toString();

						String[] ad_split;
						ad_split = address.split("\"")[1].split("\\-");

						et1.setText(ad_split[0] + "-");
						et1.setSelection(et1.getText().length());

						b4.setEnabled(true);

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {

						CharSequence alert = "Los Servicios de Google no estan disponibles. Si es posible, reinicie su dispositivo e intentelo de nuevo.";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(this, alert, duration);
						toast.show();

					}

				}

			}

		}

	}

	/**
	 * Final check and launch. The tip check compares textView8 with its placeholder text, so it
	 * passes once a payment option has been written there. It then stops GPS_Get, sets launched,
	 * hides the form, saves the name and phone for the next start and starts networking with
	 * msg_send cleared.
	 */
	public void send(View v) {

		EditText et1 = (EditText) findViewById(R.id.editText1);
		EditText et2 = (EditText) findViewById(R.id.editText2);
		EditText et3 = (EditText) findViewById(R.id.editText3);
		TextView tv8 = (TextView) findViewById(R.id.textView8);

		if (tv8.getText().toString().equals("(Indique un\nValor de Propina)")) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(
					MainActivity.this);
			dialog.setTitle("Atencion");
			dialog.setMessage("Por favor seleccione una opcion de Propina");
			dialog.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			dialog.show();
			dialog = null;

		} else if (et1.getText().toString().endsWith("-")) {

			CharSequence alert = "Direccion incompleta. Favor rectificar la informacion.";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(this, alert, duration);
			toast.show();

		} else if (et2.getText().toString().equals("")
				|| et3.getText().toString().equals("")) {

			CharSequence alert = "Por favor completar todos los campos requeridos.";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(this, alert, duration);
			toast.show();

		} else {

			GPS_done = true;

			try {

				GPS_Get_2.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			launched = true;

			Button b9 = (Button) findViewById(R.id.button9);
			b9.setVisibility(View.VISIBLE);

			TextView tv2 = (TextView) findViewById(R.id.textView2);

			b8.setVisibility(View.INVISIBLE);
			tv2.setVisibility(View.INVISIBLE);

			// onPause shows this text while the search runs.
			notif_text = "Buscando Movil disponible...";

			tv.setText("Buscando un movil disponible.\nPor favor espere...\nRecuerde que la disponibilidad del movil esta sujeta a condiciones de trafico.");
			tv.setBackgroundColor(Color.BLACK);
			toast.setView(tv);
			show_toast();

			Button b1 = (Button) findViewById(R.id.button4);
			b1.setVisibility(View.INVISIBLE);

			et2.setVisibility(View.INVISIBLE);
			et3.setVisibility(View.INVISIBLE);

			try {

				// Each size is written with write(int), which keeps only the low 8 bits; a
				// 12-character name is stored as byte 12. The 'extra' file is recreated empty,
				// while extra_size keeps the value read at startup.
				FileOutputStream fos = openFileOutput("name",
						MODE_PRIVATE);

				name_size = et2.getText().toString().length();

				fos.write(et2.getText().toString().getBytes());
				fos.close();

				fos = openFileOutput("tel", MODE_PRIVATE);

				tel_size = et3.getText().toString().length();

				fos.write(et3.getText().toString().getBytes());
				fos.close();

				FileOutputStream fos1 = openFileOutput("extra",
						MODE_PRIVATE);

				fos1.close();

				fos = openFileOutput("name_size", MODE_PRIVATE);

				fos.write(name_size);
				fos.close();

				fos = openFileOutput("tel_size", MODE_PRIVATE);

				fos.write(tel_size);
				fos.close();

				fos = openFileOutput("extra_size", MODE_PRIVATE);

				fos.write(extra_size);
				fos.close();

				// msg_send is cleared so that text left in editText4 from an earlier trip is not
				// sent on the new connection's first turn.
				msg_send = false;
				networking_2 = new networking().execute();

			} catch (FileNotFoundException e) {

				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Waits for a location fix and turns it into an address. The listener callbacks set the
	 * coordinates and GPS_result, and doInBackground polls that result. It reverse-geocodes with
	 * Geocoder or, when Geocoder throws IOException, with the web geocoding API, then publishes
	 * 'GPS~' or 'NET~' followed by any JSON. onProgressUpdate then fills et1 and places the fix
	 * marker.
	 */
	public class GPS_Get extends AsyncTask<Void, String, Void> {

		/**
		 * Geocoder result handed from doInBackground to onProgressUpdate. Null means the JSON
		 * after '~' must be parsed instead. It is reset to null after use so a later publish does
		 * not reuse it.
		 */
		List<Address> address = null;
		/**
		 * Empty means no unprocessed fix. The listener writes 'NET' or 'GPS', and the loop clears
		 * the value after a network fix it does not accept as final.
		 */
		volatile String GPS_result = "";
		LocationListener LL;
		LocationManager LM;

		@Override
		protected void onPreExecute() {

			// Listeners are registered here because onPreExecute runs on the UI thread, so
			// location callbacks arrive on the main looper. minTime and minDistance of 0 ask for
			// every update. If network registration throws, an exit dialog appears, and GPS
			// registration follows only when GPS_on is true.
			LM = (LocationManager) getSystemService(LOCATION_SERVICE);
			LL = new myLocationListener();
			try {
				LM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
						0, LL);
			} catch (Exception e1) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setMessage("La aplicacion es incompatible con"
						+ " su dispositivo, disculpe las molestias causadas.");
				dialog.setCancelable(false);
				dialog.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dg, int which) {
								service_done = true;
								MainActivity.this.finish();

							}
						});

				dialog.show();

			}

			if (GPS_on) {
				LM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
						LL);
			}

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Decision for each new fix: a GPS fix is always final. A network fix is final only
			// without GPS hardware; otherwise it is geocoded once, as an early address, and the
			// loop keeps waiting for GPS. send(), the cancel paths and a final fix all end the
			// loop through GPS_done.
			while (!GPS_done) {

				if (!GPS_result.equals("")) {

					if (GPS_result.equals("GPS")) {

						// Once a fix is accepted, updates are removed so no later fix changes
						// dlat/dlon.
						LM.removeUpdates(LL);

						GPS_done = true;

						Geocoder geocoder = new Geocoder(MainActivity.this);
						try {

							address = geocoder.getFromLocation(dlat, dlon, 1);

							// 'GPS~' with nothing after the '~' tells onProgressUpdate that
							// address already holds a Geocoder result.
							publishProgress("GPS~");

						} catch (IOException e) {

							// The web fallback builds latlng=<lat>,<lon> from the same fix, with
							// the base URL taken from the rta.geocoder property. The body is read
							// one byte at a time, each byte cast to a char, and the whole text is
							// published after the prefix.
							HttpGet hpg = new HttpGet(
									System.getProperty("rta.geocoder", "https://maps.google.com")
											+ "/maps/api/geocode/json?latlng="
											+ dlat + "," + dlon
											+ "&sensor=false");

							HttpClient client = new DefaultHttpClient();
							StringBuilder sb = new StringBuilder();

							try {
								HttpResponse response = client.execute(hpg);

								HttpEntity entity = response.getEntity();

								InputStream is = entity.getContent();

								int read = 0;

								while ((read = is.read()) != -1) {

									sb.append((char) read);

								}

								publishProgress("GPS~" + sb.toString());

							} catch (ClientProtocolException e1) {

								e1.printStackTrace();
							} catch (IOException e1) {

								// Toasts must be shown on the UI thread, so this background
								// failure is posted with runOnUiThread.
								runOnUiThread(new Runnable() {
									public void run() {
										CharSequence alert = "Los Servicios de Google no estan disponibles. Si es posible, reinicie su dispositivo e intentelo de nuevo.";
										int duration = Toast.LENGTH_LONG;

										Toast toast = Toast.makeText(MainActivity.this,
												alert, duration);
										toast.show();
									}
								});

							}

						}
						while (running) {
						}

						try {
							Thread.sleep(600);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

						show_toast();

					} else if ((!GPS_on) && (GPS_result.equals("NET"))) {

						LM.removeUpdates(LL);

						GPS_done = true;

						Geocoder geocoder = new Geocoder(MainActivity.this);
						try {

							address = geocoder.getFromLocation(dlat, dlon, 1);
							publishProgress("NET~");

						} catch (IOException e) {

							HttpGet hpg = new HttpGet(
									System.getProperty("rta.geocoder", "https://maps.google.com")
											+ "/maps/api/geocode/json?latlng="
											+ dlat + "," + dlon
											+ "&sensor=false");

							HttpClient client = new DefaultHttpClient();
							StringBuilder sb = new StringBuilder();

							try {
								HttpResponse response = client.execute(hpg);

								HttpEntity entity = response.getEntity();

								InputStream is = entity.getContent();

								int read = 0;

								while ((read = is.read()) != -1) {

									sb.append((char) read);

								}

								publishProgress("NET~" + sb.toString());

							} catch (ClientProtocolException e1) {

								e1.printStackTrace();
							} catch (IOException e1) {

								runOnUiThread(new Runnable() {
									public void run() {
										CharSequence alert = "Los Servicios de Google no estan disponibles. Si es posible, reinicie su dispositivo e intentelo de nuevo.";
										int duration = Toast.LENGTH_LONG;

										Toast toast = Toast.makeText(MainActivity.this,
												alert, duration);
										toast.show();
									}
								});

							}

						}
						while (running) {
						}

						try {
							Thread.sleep(600);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

						show_toast();

					} else {

						// Clearing GPS_result makes the loop wait for the next fix instead of
						// handling this one again.
						GPS_result = "";

						Geocoder geocoder = new Geocoder(MainActivity.this);

						// Only the first network fix is geocoded while waiting for GPS
						if (networkFallbackTried == 0) {
							networkFallbackTried++;

							try {

								address = geocoder.getFromLocation(dlat, dlon, 1);
								publishProgress("NET~");

							} catch (IOException e) {

								HttpGet hpg = new HttpGet(
										System.getProperty("rta.geocoder", "https://maps.google.com")
											+ "/maps/api/geocode/json?latlng="
												+ dlat + "," + dlon + "&sensor=false");

								HttpClient client = new DefaultHttpClient();
								StringBuilder sb = new StringBuilder();

								try {
									HttpResponse response = client.execute(hpg);

									HttpEntity entity = response.getEntity();

									InputStream is = entity.getContent();

									int read = 0;

									while ((read = is.read()) != -1) {

										sb.append((char) read);

									}

									publishProgress("NET~" + sb.toString());

								} catch (ClientProtocolException e1) {

									e1.printStackTrace();
								} catch (IOException e1) {

									runOnUiThread(new Runnable() {
										public void run() {
											CharSequence alert = "Los Servicios de Google no estan disponibles. Si es posible, reinicie su dispositivo e intentelo de nuevo.";
											int duration = Toast.LENGTH_LONG;

											Toast toast = Toast.makeText(MainActivity.this,
													alert, duration);
											toast.show();
										}
									});

								}

							}

							while (running) {
							}

							try {
								Thread.sleep(600);
							} catch (InterruptedException e) {

								e.printStackTrace();
							}

							show_toast();
						}

					}

				}

			}

			// Reached once GPS_done is set by any path; removing the listener stops further fixes
			// from arriving.
			LM.removeUpdates(LL);

			return null;
		}

		/**
		 * Runs on the UI thread for each published fix. It notifies the rider if the window is not
		 * focused and enables the request button. It then fills et1 from either the JSON or the
		 * Geocoder result, ending with a '-' so the rider completes the number. Finally it records
		 * gps_ad and moves the camera and marker client1 to the device fix.
		 */
		@Override
		protected void onProgressUpdate(String... fix) {

			String[] fix_split = fix[0].split("\\~");

			// Once an address is found, notif_text is emptied, so a later onPause notification
			// shows only the title.
			notif_text = "";

			if (MainActivity.this.hasWindowFocus()) {

			} else {

				// NOTIFICATION FOR BACKGROUND //

				NotificationCompat.Builder bd = new NotificationCompat.Builder(
						MainActivity.this);

				bd.setSmallIcon(R.drawable.d_ico_s);
				bd.setContentTitle("CityCab");
				bd.setContentText("Direccion Obtenida.");
				bd.setTicker("Direccion Obtenida.");

				Intent result = new Intent(MainActivity.this, MainActivity.class);

				PendingIntent pi = PendingIntent.getActivity(MainActivity.this,
						0, result, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				bd.setContentIntent(pi);
				nm.notify(0, bd.build());

				// NOTIFICATION FOR BACKGROUND //

			}

			Button b1 = (Button) findViewById(R.id.button4);
			b1.setEnabled(true);
			// address is null when Geocoder failed, so fix_split[1] must be the JSON body
			// published by the web fallback.
			if (address == null) {

				// TRY TO GET APPROX ADDRESS FROM GOOGLE MAPS

				try {

					// The first result's formatted_address is split on ", ". For example, "Cra. 7
					// #32-16, Bogota, Colombia" gives the street "Cra. 7 #32-16", the city
					// "Bogota" and the department "Colombia".
					JSONObject json_o = new JSONObject(fix_split[1]);


					String formatted_address = ((JSONArray) json_o.get("results"))
							.getJSONObject(0).getString("formatted_address");

					String chk = ((JSONArray) ((JSONArray) json_o
							.get("results")).getJSONObject(0)
							.get("address_components")).getJSONObject(2)
							.getString("short_name");

					String[] formatted_split = formatted_address.split("\\, ");

					String[] checkct = formatted_split[1].split("\\ ");

					// Only with no city set does the fix choose it. The city itself or the
					// department Cundinamarca selects Bogota and the server settings; any other
					// place opens a dialog whose only button stops both tasks and finishes the
					// activity.
					if (city.equals("")) {

						city = formatted_split[1];
						if (formatted_split.length >= 3) {
							dep = formatted_split[2];
						}

						if ((city.equals("Bogota"))
								|| (city.equals("Bogota"))) {

							city = "Bogota";
							IP = "203.0.113.10";
							PBX = 8111111;

						} else if (dep.equals("Cundinamarca")) {
							city = "Bogota";
							IP = "203.0.113.10";
						} else {

							AlertDialog.Builder dialog = new AlertDialog.Builder(
									MainActivity.this);
							dialog.setTitle("Atencion");
							dialog.setMessage("La Aplicacion no esta habilitada"
									+ " para funcionar en su ciudad, disculpe las molestias causadas.");
							dialog.setCancelable(false);
							dialog.setNeutralButton("Salir",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											service_done = true;

											connected = false;

											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}

											try {
												networking_2.cancel(true);
											} catch (Exception e) {
												e.printStackTrace();
											}

											GPS_done = true;

											try {

												GPS_Get_2.cancel(true);
											} catch (Exception e) {
												e.printStackTrace();
											}

											try {

												NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

												nm.cancel(0);
											} catch (Exception e) {
												e.printStackTrace();
											}

											MainActivity.this.finish();

										}
									});

							dialog.show();
							dialog = null;

						}

					}

					// The street keeps the text before the first '-'. "Cra. 7 #32-16, Bogota"
					// becomes "Cra. 7 #32-", which send() still refuses until the rider completes
					// it.
					String[] ad_split = formatted_address.split("\\-");

					final EditText et1 = (EditText) findViewById(R.id.editText1);
					et1.setText(ad_split[0] + "-");
					et1.setSelection(et1.getText().length());

				} catch (JSONException e) {

					// Any JSON or index failure shows this exit dialog. Examples are an empty
					// results array, where getJSONObject(0) throws, and a formatted address
					// without a comma, where formatted_split[1] is out of range.
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							MainActivity.this);
					dialog.setTitle("Atencion");
					dialog.setMessage("Hubo un problema al determinar su Ubicacion. Por favor reinicie la aplicacion e intentelo de nuevo.");
					dialog.setCancelable(false);
					dialog.setNeutralButton("Salir",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									service_done = true;

									connected = false;

									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									try {
										networking_2.cancel(true);
									} catch (Exception e) {
										e.printStackTrace();
									}

									GPS_done = true;

									try {

										GPS_Get_2.cancel(true);
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {

										NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

										nm.cancel(0);
									} catch (Exception e) {
										e.printStackTrace();
									}

									MainActivity.this.finish();

								}
							});

					dialog.show();
					dialog = null;
				} catch (ArrayIndexOutOfBoundsException e) {

					AlertDialog.Builder dialog = new AlertDialog.Builder(
							MainActivity.this);
					dialog.setTitle("Atencion");
					dialog.setMessage("Hubo un problema al determinar su Ubicacion. Por favor reinicie la aplicacion e intentelo de nuevo.");
					dialog.setCancelable(false);
					dialog.setNeutralButton("Salir",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									service_done = true;

									connected = false;

									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									try {
										networking_2.cancel(true);
									} catch (Exception e2) {
										e2.printStackTrace();
									}

									GPS_done = true;

									try {

										GPS_Get_2.cancel(true);
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									try {

										NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

										nm.cancel(0);
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									MainActivity.this.finish();

								}
							});

					dialog.show();
					dialog = null;
				}

			}

			// Geocoder path. The Address text is split on double quotes: field 1 is read as the
			// street line and field 3 as "city, department", which drives the same served-area
			// check as the JSON path.
			if (address != null && !address.isEmpty()) {

				String address_string = address.get(0).toString();

				String[] add_split;

				add_split = address_string.split("\"");

				String[] ad_split;
				ad_split = add_split[1].split("\\-");

				String[] ct = add_split[3].split("\\, ");

				try {
					String[] comas = add_split[6].split("\\,");
					String[] fin_ad = comas[2].split("\\ ");
					String[] fin_ad2 = fin_ad[0].split("\\=");
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				if (city.equals("")) {

					city = ct[0];
					if (ct.length >= 2) {
						dep = ct[1];
					}

					if ((city.equals("Bogota"))
							|| (city.equals("Bogota"))) {

						city = "Bogota";
						IP = "203.0.113.10";
						PBX = 8111111;

					} else if (dep.equals("Cundinamarca")) {
						city = "Bogota";
						IP = "203.0.113.10";
					} else {

						AlertDialog.Builder dialog = new AlertDialog.Builder(
								MainActivity.this);
						dialog.setTitle("Atencion");
						dialog.setMessage("La Aplicacion no esta habilitada"
								+ " para funcionar en su ciudad, disculpe las molestias causadas.");
						dialog.setCancelable(false);
						dialog.setNeutralButton("Salir",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										service_done = true;

										connected = false;

										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										try {
											networking_2.cancel(true);
										} catch (Exception e) {
											e.printStackTrace();
										}

										GPS_done = true;

										try {

											GPS_Get_2.cancel(true);
										} catch (Exception e) {
											e.printStackTrace();
										}

										try {

											NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

											nm.cancel(0);
										} catch (Exception e) {
											e.printStackTrace();
										}

										MainActivity.this.finish();

									}
								});

						dialog.show();
						dialog = null;

					}

				}

				final EditText et1 = (EditText) findViewById(R.id.editText1);
				et1.setText(ad_split[0] + "-");
				et1.setSelection(et1.getText().length());

				// ad and et1 now hold the same street text, which networking sends unless the
				// rider edits it.
				ad = et1.getText().toString();

				address = null;

			}

			// gps_ad is refreshed after every published fix, so the recenter image restores the
			// newest fix-derived address.
			final EditText et1 = (EditText) findViewById(R.id.editText1);
			gps_ad = et1.getText().toString();

			try {
				client1.remove();
				client.remove();
				client2.remove();
			} catch (Exception e1) {

			}

			// No camera flag is raised for this move. On the first fix, cam_zoom changes from 0 to
			// 16, so onCameraChange only records the zoom. A later fix at an unchanged zoom is
			// handled as a pan.
			final LatLng latlng = new LatLng(dlat1, dlon1);

			mw.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));

			client1 = mw.addMarker(new MarkerOptions()
					.position(latlng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.alert)));

		}

		protected void onPostExecute(Void nothing) {

		}

		/**
		 * Accepts only fixes that carry an accuracy. A fix from 'network' or 'gps' copies its
		 * coordinates into both coordinate pairs and then labels GPS_result. Because the label is
		 * written last, to a volatile field, the polling loop sees the new coordinates once it
		 * sees the label.
		 */
		public class myLocationListener implements LocationListener {

			@Override
			public void onLocationChanged(Location location) {

				String provider = location.getProvider();

				if ((provider.equals("network")) && (location.hasAccuracy())) {

					dlat = location.getLatitude();
					dlon = location.getLongitude();

					dlat1 = location.getLatitude();
					dlon1 = location.getLongitude();

					GPS_result = "NET";

				} else if (provider.equals("gps") && (location.hasAccuracy())) {

					dlat = location.getLatitude();
					dlon = location.getLongitude();

					dlat1 = location.getLatitude();
					dlon1 = location.getLongitude();

					GPS_result = "GPS";

				}

			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

		}

	}

	/**
	 * Search button handler: a new Browse reads et1 when it is constructed, on the UI thread.
	 */
	public void edit(View v) {

		Browse = new Browse().execute();

	}

	/**
	 * Holds the request connection. doInBackground opens the socket, sends one 'near' request and
	 * then alternates short reads with sending queued chat text until connected is false. Each
	 * chunk read is published to onProgressUpdate, which dispatches on its first word or first ';'
	 * field.
	 */
	public class networking extends AsyncTask<Void, String, Void> {

		/**
		 * These fields are built when execute is called from the UI thread. ald is one dialog
		 * reused for status messages, and count counts intermediate 'Servicio' replies.
		 */
		ProgressDialog dialog1 = new ProgressDialog(MainActivity.this);
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				MainActivity.this);

		AlertDialog ald = dialog.create();
		int count = 0;

		EditText et1 = (EditText) findViewById(R.id.editText1);
		EditText et2 = (EditText) findViewById(R.id.editText2);
		EditText et3 = (EditText) findViewById(R.id.editText3);

		TextView tv2 = (TextView) findViewById(R.id.textView2);

		@Override
		protected Void doInBackground(Void... args) {

			int serverPort = 12000;

			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;

			BufferedReader br = null;

			try {

				// The request is written only after the socket opens. If the host is unknown or
				// the connection fails, the task returns at once, and connected stays false.
				socket = new Socket(IP, serverPort);
				// each read waits at most 50 ms, so that messages to send and a closed connection are seen
				socket.setSoTimeout(50);

				connected = true;

				dataOutputStream = new DataOutputStream(
						socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());

				br = new BufferedReader(new InputStreamReader(dataInputStream));

			} catch (UnknownHostException e) {

				return null;
			} catch (IOException e) {

				return null;
			}

			ad = et1.getText().toString();
			String name = et2.getText().toString();
			String tel = et3.getText().toString();

			// A chosen point replaces the device fix in dlat/dlon, so the server receives the
			// pickup point rather than the device position.
			if ((scroll_lat != null) && (scroll_lon != null)) {

				dlat = scroll_lat;
				dlon = scroll_lon;

			}

			TextView tv8 = (TextView) findViewById(R.id.textView8);
			// textView8 holds 'Tipo de pago: \n<option>', so tip_split[1] is the option, for
			// example 'Vale'. With 'Ninguna' the request carries no payment field.
			String[] tip_split = tv8.getText().toString().split("\n");

			if (tip_split[1].equals("Ninguna")) {

				try {
					// Request format: 'near <lat> <lon> <device id>
					// ;<address>;<name>;<phone>[;<option>]'. For example: 'near 4.60971 -74.08175
					// <id> ;Calle 10 #5-20;<name>;3001234567;Efectivo'.
					dataOutputStream.writeBytes("near " + String.valueOf(dlat)
							+ " " + String.valueOf(dlon) + " " + IMEI + " ;"
							+ ad + ";" + name + ";" + tel);
				} catch (IOException e) {

				}

			} else {

				try {
					dataOutputStream.writeBytes("near "
							+ String.valueOf(dlat) + " "
							+ String.valueOf(dlon) + " " + IMEI + " ;" + ad
							+ ";" + name + ";" + tel + ";" + tip_split[1]);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			// Each turn sleeps 50 ms, tries one read, then sends any queued chat text. A cancel
			// path that clears connected still gets its queued text sent on the final turn.
			while (connected) {

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {

				}

				try {
					if (connected) {

						char[] buf = new char[1024];
						// Up to 1024 characters are read per turn, and each chunk is published as
						// one message. A return of -1 means the server closed the stream, which
						// ends the loop.
						int r = br.read(buf);

						if (r == -1) {
							connected = false;
							break;
						}

						String received = "";

						for (int i = 0; i < r; i++) {
							received = received + buf[i];

						}

						publishProgress(received);

					}
				} catch (SocketTimeoutException e) {
					// nothing came in this turn
				} catch (IOException e) {

					e.printStackTrace();
				}

				if (msg_send) {

					EditText et4 = (EditText) findViewById(R.id.editText4);
					try {
						dataOutputStream.writeBytes("client_msg ;"
								+ et4.getText().toString() + ";" + tel);
						msg_send = false;
					} catch (IOException e) {

						e.printStackTrace();
					}

				}

			}

			// The socket and its streams are closed once the loop ends, whichever path cleared
			// connected.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}

			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
				}
			}

			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException e) {
				}
			}

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

			return null;
		}

		/**
		 * Dispatch on the message: the first space-separated word 'none', 'nonot' or 'update';
		 * then the first ';' field 'notify'; then the first word 'Servicio' or 'msg'. Anything
		 * else is read as a car position, in the form 'lat;lon;plate;driver;car;phone'.
		 */
		protected void onProgressUpdate(String... data) {

			data_split = data[0].split("\\;");
			String[] check_split = data[0].split("\\ ");

			final TextView tv3 = (TextView) findViewById(R.id.textView3);

			// 'none' announces a broadcast to all cars and drops the taxi marker. If no marker
			// exists, the removal throws and the 'no cars' message is shown instead.
			if (check_split[0].equals("none")) {

				b8.setVisibility(View.INVISIBLE);
				tv2.setVisibility(View.INVISIBLE);

				tv.setText("Notificando a todos los moviles disponibles. Por favor espere...");
				tv.setBackgroundColor(Color.BLACK);
				toast.setView(tv);

				show_toast();

				try {
					taxi.remove();
				} catch (Exception e) {
					tv.setText("No Hay Moviles!");
					tv.setBackgroundColor(Color.BLACK);
					toast.setView(tv);
					show_toast();
				}

			} else {

				// 'nonot' ends the search with no car found. It plays the notification sound,
				// restores the post-trip buttons and clears connected, so the read loop stops
				// after this turn.
				if (check_split[0].equals("nonot")) {

					notif_text = "Busqueda Terminada.";

					service_done = true;

					if (MainActivity.this.hasWindowFocus()) {

					} else {

						NotificationCompat.Builder bd = new NotificationCompat.Builder(
								MainActivity.this);

						bd.setSmallIcon(R.drawable.d_ico_s);
						bd.setContentTitle("");
						bd.setContentText("Busqueda Terminada.");
						bd.setTicker("Busqueda Terminada.");

						Intent result = new Intent(MainActivity.this,
								MainActivity.class);

						PendingIntent pi = PendingIntent.getActivity(
								MainActivity.this, 0, result,
								PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

						bd.setContentIntent(pi);
						nm.notify(0, bd.build());

					}

					// Plays the default notification sound once through a new MediaPlayer.
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					MediaPlayer mp = MediaPlayer.create(
							MainActivity.this.getBaseContext(), notification);
					mp.start();

					Button b9 = (Button) findViewById(R.id.button9);
					b9.setVisibility(View.INVISIBLE);

					b8.setVisibility(View.INVISIBLE);
					tv2.setVisibility(View.INVISIBLE);

					dialog1.dismiss();

					band1 = 0;

					tv.setText("No tenemos moviles disponibles en el momento.\n"
							+ "Por favor insista o llamenos a nuestro PBX "
							+ String.valueOf(PBX)
							+ ".\nGracias por usar nuestros servicios.");
					tv.setBackgroundColor(Color.BLACK);
					toast.setView(tv);
					show_toast();

					final Button bt1 = (Button) findViewById(R.id.button1);
					bt1.setVisibility(View.VISIBLE);

					final Button bt5 = (Button) findViewById(R.id.button5);
					bt5.setVisibility(View.VISIBLE);

					try {
						taxi.remove();
					} catch (Exception e) {
					}

					connected = false;

					Button b10 = (Button) findViewById(R.id.button10);
					b10.setVisibility(View.VISIBLE);

				} else if (check_split[0].equals("update")) {

					// 'update <lat> <lon>' moves the car. For example, 'update 4.61 -74.07'
					// removes the old taxi marker and adds a new one at that point.
					taxi.remove();

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}

					tlat = Double.parseDouble(check_split[1]);
					tlon = Double.parseDouble(check_split[2]);

					final LatLng tll = new LatLng(tlat, tlon);

					taxi = mw.addMarker(new MarkerOptions()
							.position(tll)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.taxi_2)));

				} else {

					// 'notify;plate;driver;car;minutes' offers a car. For example,
					// 'notify;ABC123;<driver>;045;7' asks whether to wait about 7 minutes for car
					// 045 with plate ABC123.
					if (data_split[0].equals("notify")) {

						if (dialog1.isShowing()) {
							dialog1.dismiss();
						}

						notif_text = "Movil Disponible Encontrado.";

						if (MainActivity.this.hasWindowFocus()) {

						} else {

							NotificationCompat.Builder bd = new NotificationCompat.Builder(
									MainActivity.this);

							bd.setSmallIcon(R.drawable.d_ico_s);
							bd.setContentTitle("");
							bd.setContentText("Movil Disponible Encontrado.");
							bd.setTicker("Movil Disponible Encontrado.");

							Intent result = new Intent(MainActivity.this,
									MainActivity.class);

							PendingIntent pi = PendingIntent.getActivity(
									MainActivity.this, 0, result,
									PendingIntent.FLAG_UPDATE_CURRENT);

							NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

							bd.setContentIntent(pi);
							nm.notify(0, bd.build());

						}

						mobile = "Placas: " + data_split[1] + "\n"
								+ "Conductor: " + data_split[2] + "\n"
								+ "Movil: " + data_split[3];

						AlertDialog.Builder dialog = new AlertDialog.Builder(
								MainActivity.this);
						dialog.setTitle("Atencion");
						dialog.setMessage("El movil " + data_split[3]
								+ "de Placas:" + data_split[1]
								+ " esta dispuesto a cumplir su servicio en "
								+ "aprox. " + data_split[4]
								+ " minutos. Desea esperarlo?");
						dialog.setCancelable(false);
						// Accepting shows the trip controls and queues a fixed 'waiting' message
						// for the driver through msg_send.
						dialog.setPositiveButton("Si",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int arg1) {

										tv2 = (Button) findViewById(R.id.button2);
										tv2.setVisibility(View.INVISIBLE);

										b8 = (Button) findViewById(R.id.button8);
										b8.setVisibility(View.VISIBLE);

										final Button bt2 = (Button) findViewById(R.id.button2);
										bt2.setVisibility(View.VISIBLE);
										bt2.setText("Escribir al\nConductor");

										final Button bt6 = (Button) findViewById(R.id.button6);
										bt6.setVisibility(View.VISIBLE);

										final Button bt7 = (Button) findViewById(R.id.button7);
										bt7.setVisibility(View.VISIBLE);

										final Button bt9 = (Button) findViewById(R.id.button9);
										bt9.setVisibility(View.INVISIBLE);

										EditText et4 = (EditText) findViewById(R.id.editText4);
										et4.setText("Movil, el"
												+ " cliente lo espera.");

										msg_send = true;

										dialog.dismiss();
									}
								});

						// Declining queues 'Nope' and clears connected, so that word goes out on
						// the loop's final turn and the connection closes.
						dialog.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										dialog.dismiss();

										EditText et4 = (EditText) findViewById(R.id.editText4);
										et4.setText("Nope");

										msg_send = true;

										service_done = true;

										final Button bt9 = (Button) findViewById(R.id.button9);
										bt9.setVisibility(View.INVISIBLE);

										b8.setVisibility(View.INVISIBLE);
										tv2.setVisibility(View.INVISIBLE);

										tv.setText("No tenemos moviles disponibles en el momento.\n"
												+ "Por favor insista o "
												+ "llamenos a nuestro PBX"
												+ String.valueOf(PBX)
												+ ".\n"
												+ "Gracias por usar nuestros servicios.");
										tv.setBackgroundColor(Color.BLACK);
										toast.setView(tv);
										show_toast();

										final Button bt1 = (Button) findViewById(R.id.button1);
										bt1.setVisibility(View.VISIBLE);

										final Button bt5 = (Button) findViewById(R.id.button5);
										bt5.setVisibility(View.VISIBLE);

										connected = false;

										Button b10 = (Button) findViewById(R.id.button10);
										b10.setVisibility(View.VISIBLE);

									}
								});

						dialog.show();
						dialog = null;

					} else {

						// 'Servicio <state>' reports the trip state. 'aceptado.' enables chat and
						// the trip controls; 'confirmado.' means the rider has been picked up;
						// 'abortado.' means the car cancelled. Any other state is shown as
						// intermediate status.
						if (check_split[0].equals("Servicio")) {

							if (check_split[1].equals("aceptado.")) {

								notif_text = "Su Servicio ha sido Aceptado.";
								tv3.setText("El servicio ha sido: "
										+ check_split[1]);

								ImageView iv2 = (ImageView) findViewById(R.id.imageView2);
								iv2.setEnabled(true);

								if (MainActivity.this.hasWindowFocus()) {

								} else {

									NotificationCompat.Builder bd = new NotificationCompat.Builder(
											MainActivity.this);

									bd.setSmallIcon(R.drawable.d_ico_s);
									bd.setContentTitle("");
									bd.setContentText("Su Servicio ha sido Aceptado.");
									bd.setTicker("Su Servicio ha sido Aceptado.");

									Intent result = new Intent(
											MainActivity.this, MainActivity.class);

									PendingIntent pi = PendingIntent
											.getActivity(MainActivity.this, 0,
													result,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

									bd.setContentIntent(pi);
									nm.notify(0, bd.build());

								}

								Uri notification = RingtoneManager
										.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								MediaPlayer mp = MediaPlayer.create(
										MainActivity.this.getBaseContext(),
										notification);
								mp.start();

								final Button bt2 = (Button) findViewById(R.id.button2);
								bt2.setVisibility(View.VISIBLE);
								bt2.setText("Escribir al\nConductor");

								AlertDialog.Builder dialog = new AlertDialog.Builder(
										MainActivity.this);
								dialog.setTitle("Atencion");
								dialog.setMessage("Su servicio ha sido "
										+ "Aceptado. Usted esta"
										+ " habilitado para hablar"
										+ " con el conductor via mensajes.");
								dialog.setCancelable(false);
								dialog.setNeutralButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();

											}
										});

								dialog.show();
								dialog = null;

								final Button bt9 = (Button) findViewById(R.id.button9);
								bt9.setVisibility(View.INVISIBLE);

								tv2.setVisibility(View.INVISIBLE);
								b8.setVisibility(View.VISIBLE);

								final Button bt6 = (Button) findViewById(R.id.button6);
								bt6.setVisibility(View.VISIBLE);

								final Button bt7 = (Button) findViewById(R.id.button7);
								bt7.setVisibility(View.VISIBLE);

							} else if (check_split[1].equals("confirmado.")) {

								// Pickup confirmed: service_done stops further notifications from
								// onPause, the post-trip buttons return and connected is cleared
								// to end the loop.
								notif_text = "Usted esta en el movil de CityCab Norte.";
								service_done = true;

								if (MainActivity.this.hasWindowFocus()) {

								} else {

									NotificationCompat.Builder bd = new NotificationCompat.Builder(
											MainActivity.this);

									bd.setSmallIcon(R.drawable.d_ico_s);
									bd.setContentTitle("");
									bd.setContentText("Usted esta en el movil de CityCab Norte .");
									bd.setTicker("Usted esta en el movil de CityCab Norte.");

									Intent result = new Intent(
											MainActivity.this, MainActivity.class);

									PendingIntent pi = PendingIntent
											.getActivity(MainActivity.this, 0,
													result,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

									bd.setContentIntent(pi);
									nm.notify(0, bd.build());

								}

								Uri notification = RingtoneManager
										.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								MediaPlayer mp = MediaPlayer.create(
										MainActivity.this.getBaseContext(),
										notification);
								mp.start();

								// ald is one dialog reused across messages: it is dismissed if
								// showing, then its title, message and button are set again before
								// show().
								if (ald.isShowing()) {
									ald.dismiss();
								}

								ald.setTitle("Atencion");
								ald.setMessage("Su movil lo ha recogido "
										+ "satisfactoriamente. Gracias"
										+ " por usar nuestros servicios.");

								ald.setButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												dialog.dismiss();

											}
										});

								ald.show();

								b8.setVisibility(View.INVISIBLE);
								tv2.setVisibility(View.INVISIBLE);

								tv.setText("\nHas sido recogido/a satisfactoriamente.\n"
										+ "Comparte tu experiencia para poder brindar un mejor servicio.");
								tv.setBackgroundColor(Color.BLACK);
								toast.setView(tv);
								show_toast();

								final Button bt6 = (Button) findViewById(R.id.button6);
								bt6.setVisibility(View.INVISIBLE);

								final Button bt2 = (Button) findViewById(R.id.button2);
								bt2.setVisibility(View.INVISIBLE);

								final Button bt7 = (Button) findViewById(R.id.button7);
								bt7.setVisibility(View.INVISIBLE);

								final Button bt1 = (Button) findViewById(R.id.button1);
								bt1.setVisibility(View.VISIBLE);

								final Button bt5 = (Button) findViewById(R.id.button5);
								bt5.setVisibility(View.VISIBLE);

								Button b10 = (Button) findViewById(R.id.button10);
								b10.setVisibility(View.VISIBLE);

								taxi.remove();

								connected = false;

							} else if (check_split[1].equals("abortado.")) {

								// The car cancelled: the trip controls are hidden and the request
								// and share buttons return. connected is cleared so the loop ends.
								notif_text = "El Movil ha Cancelado su Servicio.";
								service_done = true;

								if (MainActivity.this.hasWindowFocus()) {

								} else {

									NotificationCompat.Builder bd = new NotificationCompat.Builder(
											MainActivity.this);

									bd.setSmallIcon(R.drawable.d_ico_s);
									bd.setContentTitle("");
									bd.setContentText("El Movil ha Cancelado su Servicio.");
									bd.setTicker("El Movil ha Cancelado su Servicio.");

									Intent result = new Intent(
											MainActivity.this, MainActivity.class);

									PendingIntent pi = PendingIntent
											.getActivity(MainActivity.this, 0,
													result,
													PendingIntent.FLAG_UPDATE_CURRENT);

									NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

									bd.setContentIntent(pi);
									nm.notify(0, bd.build());

								}

								Uri notification = RingtoneManager
										.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								MediaPlayer mp = MediaPlayer.create(
										MainActivity.this.getBaseContext(),
										notification);
								mp.start();

								AlertDialog.Builder dialog = new AlertDialog.Builder(
										MainActivity.this);
								dialog.setTitle("Atencion");
								dialog.setMessage("Su servicio ha sido "
										+ "Cancelado por el movil. "
										+ "Lamentamos los inconvenientes "
										+ "causados.");
								dialog.setCancelable(false);
								dialog.setNeutralButton("Ok",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int arg1) {
												dialog.dismiss();

											}
										});

								dialog.show();
								dialog = null;

								final Button bt6 = (Button) findViewById(R.id.button6);
								bt6.setVisibility(View.INVISIBLE);

								final Button bt2 = (Button) findViewById(R.id.button2);
								bt2.setVisibility(View.INVISIBLE);

								final Button bt7 = (Button) findViewById(R.id.button7);
								bt7.setVisibility(View.INVISIBLE);

								final Button bt1 = (Button) findViewById(R.id.button1);
								bt1.setVisibility(View.VISIBLE);

								final Button bt5 = (Button) findViewById(R.id.button5);
								bt5.setVisibility(View.VISIBLE);

								final Button bt9 = (Button) findViewById(R.id.button9);
								bt9.setVisibility(View.INVISIBLE);

								taxi.remove();

								b8.setVisibility(View.INVISIBLE);
								tv2.setVisibility(View.INVISIBLE);

								tv.setText("Servicio Cancelado por el movil.\n"
										+ "Puede solicitar otro movil o llamenos a nuestro PBX"
										+ String.valueOf(PBX)
										+ ".\nGracias por usar nuestros servicios.");
								tv.setBackgroundColor(Color.BLACK);
								toast.setView(tv);
								show_toast();

								bt2.setVisibility(View.INVISIBLE);

								connected = false;

								Button b10 = (Button) findViewById(R.id.button10);
								b10.setVisibility(View.VISIBLE);

							}

							else {

								// Intermediate state. With more than two words, the text goes to
								// textView3; otherwise it is shown in ald. On the fifth such reply
								// (count == 5), the broadcast-to-all-cars message appears.
								if (check_split.length > 2) {

									if (ald.isShowing()) {
										ald.dismiss();
									}

									taxi.remove();

									count = count + 1;

									if (count == 5) {

										b8.setVisibility(View.INVISIBLE);
										tv2.setVisibility(View.INVISIBLE);

										tv.setText("Notificando a todos los moviles disponibles. Por favor espere...");
										tv.setBackgroundColor(Color.BLACK);
										toast.setView(tv);
										show_toast();
									}

									tv3.setText("El servicio ha sido: "
											+ check_split[1] + " "
											+ check_split[2]);

								} else {

									taxi.remove();

									if (ald.isShowing()) {
										ald.dismiss();
									}

									ald.setTitle("Atencion");
									ald.setMessage("El servicio ha sido: "
											+ check_split[1]);
									ald.show();
									count = count + 1;

									if (count == 5) {

										b8.setVisibility(View.INVISIBLE);
										tv2.setVisibility(View.INVISIBLE);

										tv.setText("Notificando a todos los moviles disponibles. Por favor espere...");
										tv.setBackgroundColor(Color.BLACK);
										toast.setView(tv);
										show_toast();
									}
								}

							}

						} else if (check_split[0].equals("msg")) {

							// 'msg <text>' is a driver message. The first word is blanked and the
							// words are joined with spaces, so 'msg Voy en camino' is shown as "
							// Voy en camino", with a leading space.
							data_split1 = data[0].split("\\;");

							if (MainActivity.this.hasWindowFocus()) {

							} else {

								NotificationCompat.Builder bd = new NotificationCompat.Builder(
										MainActivity.this);

								bd.setSmallIcon(R.drawable.d_ico_s);
								bd.setContentTitle("");
								bd.setContentText("Nuevo Mensaje Recibido");
								bd.setTicker("Nuevo Mensaje Recibido");

								Intent result = new Intent(MainActivity.this,
										MainActivity.class);

								PendingIntent pi = PendingIntent
										.getActivity(MainActivity.this, 0,
												result,
												PendingIntent.FLAG_UPDATE_CURRENT);

								NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

								bd.setContentIntent(pi);
								nm.notify(0, bd.build());

							}

							Uri notification = RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							MediaPlayer mp = MediaPlayer.create(
									MainActivity.this.getBaseContext(),
									notification);
							mp.start();

							check_split[0] = "";
							String msg_text = TextUtils.join(" ", check_split);

							if (dialog1.isShowing()) {
								dialog1.dismiss();
							}

							if (ald.isShowing()) {
								ald.dismiss();
							}

							band1 = 0;

							AlertDialog.Builder dg = new AlertDialog.Builder(
									MainActivity.this);
							dg.setTitle("Mensaje del Conductor:");
							dg.setMessage(msg_text);

							dg.setNeutralButton("Ok",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											dialog.dismiss();
										}
									});

							dg.show();
							dg = null;

						} else {

							// Position of a candidate car, in the form
							// 'lat;lon;plate;driver;car;phone'. If a coordinate uses a comma as
							// decimal separator, the first parse throws and the comma is replaced;
							// for example, '4,61' becomes '4.61' and parses on the second try.
							b8.setVisibility(View.INVISIBLE);
							tv2.setVisibility(View.INVISIBLE);

							try {

								tlat = Double.parseDouble(data_split[0]);
								tlon = Double.parseDouble(data_split[1]);

							} catch (NumberFormatException e) {

								data_split[0] = data_split[0].replace(",", ".");
								data_split[1] = data_split[1].replace(",", ".");

								tlat = Double.parseDouble(data_split[0]);
								tlon = Double.parseDouble(data_split[1]);

							}

							// The phone in field 5 is kept for the call button.
							mobile_tel = data_split[5];

							if (ald.isShowing()) {
								ald.dismiss();
							}

							ald.setTitle("Buscando Movil...");

							ald.setMessage("Placas: " + data_split[2] + "\n"
									+ data_split[3] + "\n" + "Movil: "
									+ data_split[4] + "\n"
									+ "Esperando respuesta del movil...");
							ald.setButton("Ver Mapa",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											dialog.dismiss();
										}
									});
							ald.show();

							mobile = "Placas: " + data_split[2] + "\n"
									+ "Conductor: " + data_split[3] + "\n"
									+ "Movil: " + data_split[4];

							final TextView tv4 = (TextView) findViewById(R.id.textView4);
							tv4.setText("Placas: " + data_split[2]);

							final TextView tv5 = (TextView) findViewById(R.id.textView5);
							tv5.setText(data_split[3]);

							final TextView tv6 = (TextView) findViewById(R.id.textView6);
							tv6.setText("Movil: " + data_split[4]);

							tv3.setText("Esperando respuesta del movil...");

							final LatLng tll = new LatLng(tlat, tlon);

							taxi = mw.addMarker(new MarkerOptions()
									.position(tll)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.taxi_2)));

						}

					}

				}

			}

		}

	}

	/**
	 * Calls show() on the shared toast 1000 times from a new thread. Callers set tv's text and
	 * background and re-attach it with setView before calling this.
	 */
	public void show_toast() {

		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < 1000; i++) {
					toast.show();
				}
			}
		};
		t.start();

	}

	/**
	 * Click handler from the layout that works like the compose button: the text goes into
	 * editText4, and msg_send hands it to networking.
	 */
	public void msg(View v) {

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		AlertDialog.Builder dg = new AlertDialog.Builder(this);
		dg.setTitle("Redactar Mensaje");
		dg.setView(input);

		dg.setNeutralButton("Enviar", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				EditText et4 = (EditText) findViewById(R.id.editText4);
				et4.setText(input.getText().toString());
				msg_send = true;
				dialog.dismiss();
			}
		});
		dg.show();

	}

	/**
	 * Reverse-geocodes scroll_lat/scroll_lon rather than its argument and writes the street with a
	 * trailing '-' into et1. Any failure, including null coordinates, is only logged.
	 */
	public static void onEndDrag(GeoPoint geopoint) {

		try {

			String address = "";
			address = s_geocoder.getFromLocation(scroll_lat.doubleValue(),
					scroll_lon.doubleValue(), 1).get(0).toString();

			String[] ad_split;
			ad_split = address.split("\"")[1].split("\\-");

			et1.setText(ad_split[0] + "-");
			et1.setSelection(et1.getText().length());

			b4.setEnabled(true);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public void updateMap(Context a) {

	}

	/**
	 * Starts a new request after a finished trip. It hides the post-trip buttons, shows the
	 * request button and returns the camera and marker client1 to the device fix at zoom 16.
	 */
	public void nuevo_movil(View v) {

		try {
			client1.remove();
			client.remove();
			client2.remove();
		} catch (Exception e) {

		}

		Button b1 = (Button) findViewById(R.id.button1);
		b1.setVisibility(View.INVISIBLE);

		Button b5 = (Button) findViewById(R.id.button5);
		b5.setVisibility(View.INVISIBLE);

		Button b10 = (Button) findViewById(R.id.button10);
		b10.setVisibility(View.INVISIBLE);

		Button b4 = (Button) findViewById(R.id.button4);
		b4.setVisibility(View.VISIBLE);

		band1 = 0;

		Button bt2 = (Button) findViewById(R.id.button2);
		bt2.setVisibility(View.INVISIBLE);

		// NEW MARKER //
		final LatLng latlng2 = new LatLng(dlat1, dlon1);

		mw.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng2, 16));

		client1 = mw.addMarker(new MarkerOptions()
				.position(latlng2)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.alert)));

	}

	/**
	 * Hides the post-trip buttons and shows the request button again, without moving the map.
	 */
	public void cancel(View v) {

		Button b1 = (Button) findViewById(R.id.button1);
		b1.setVisibility(View.INVISIBLE);

		Button b5 = (Button) findViewById(R.id.button5);
		b5.setVisibility(View.INVISIBLE);

		Button b10 = (Button) findViewById(R.id.button10);
		b10.setVisibility(View.INVISIBLE);

		Button b4 = (Button) findViewById(R.id.button4);
		b4.setVisibility(View.VISIBLE);

	}

	/**
	 * Looks up the typed address with the web geocoding API, scoped to the current city. If a
	 * result is usable, it moves the camera there and enables the request button.
	 */
	public class Browse extends AsyncTask<Void, String, Void> {

		EditText et1 = (EditText) findViewById(R.id.editText1);

		/**
		 * The text is percent-encoded by hand, spaces first and then '#'. For example, "Calle 10 #
		 * 5" becomes "Calle%2010%20%23%205".
		 */
		String rp = et1.getText().toString().replace(" ", "%20");
		String rp2 = rp.replace("#", "%23");

		@Override
		protected Void doInBackground(Void... params) {

			// A city name with spaces is encoded in place, so the field itself keeps the %20 form
			// for later searches.
			String[] city_split = city.split("\\ ");

			if (city_split.length >= 2) {

				city = city.replace(" ", "%20");

			}

			HttpGet hpg = new HttpGet(System.getProperty("rta.geocoder", "https://maps.googleapis.com")
					+ "/maps/api/geocode/json?address="
					+ rp2+ "%2C%20"+ city + "%2C%20Colombia&ka&sensor=false");

			HttpClient client = new DefaultHttpClient();
			StringBuilder sb = new StringBuilder();

			try {
				HttpResponse response = client.execute(hpg);

				HttpEntity entity = response.getEntity();

				InputStream is = entity.getContent();

				int read = 0;

				while ((read = is.read()) != -1) {

					sb.append((char) read);

				}

				publishProgress(sb.toString());

			} catch (ClientProtocolException e1) {

				e1.printStackTrace();
			} catch (IOException e1) {

				e1.printStackTrace();
			}

			return null;

		}

		protected void onProgressUpdate(final String... fix) {

			try {

				// The camera moves only when the first result has a partial_match field. Its
				// coordinates become the chosen point, and search makes onCameraChange skip that
				// animation.
				JSONObject json_o = new JSONObject(fix[0]);

				String str = ((JSONArray) json_o.get("results"))
						.getJSONObject(0).getString("partial_match");

				scroll_lon = ((JSONArray) json_o.get("results"))
						.getJSONObject(0).getJSONObject("geometry")
						.getJSONObject("location").getDouble("lng");

				scroll_lat = ((JSONArray) json_o.get("results"))
						.getJSONObject(0).getJSONObject("geometry")
						.getJSONObject("location").getDouble("lat");


				final LatLng latlng = new LatLng(scroll_lat, scroll_lon);

				search = true;
				mw.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));

				final Button b4 = (Button) findViewById(R.id.button4);
				b4.setEnabled(true);

			} catch (JSONException e) {

				// A missing partial_match produces exactly this JSONException message and shows
				// the 'address not found' toast. Other JSON errors, such as an empty results
				// array, are only logged.
				if (e.getMessage().equals("No value for partial_match")) {

					CharSequence alert = "Direccion no encontrada. Por favor especifica tu Ubicacion. (Sugerencia: Usa el simbolo #)";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(MainActivity.this, alert,
							duration);
					toast.show();

				} else {

					e.printStackTrace();

				}

			}

		}

	}
}
