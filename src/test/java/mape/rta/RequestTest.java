/*
 * Plays the dispatch server against a user who has already been located. A loopback ServerSocket
 * on the app's port accepts the connection a taxi request opens, reads what the app writes and
 * sends server lines back. Each test asks through the form and the payment dialog, then feeds
 * offers, moves, accepts, confirms, refusals or cancels. It checks buttons, dialogs, markers and
 * the next line the app sends. Host.read ends a message after 300 ms of silence, so each read
 * returns one burst of writes.
 */
package mape.rta;

import static mape.rta.LocatingTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocatingTest.TestGeocoder.class)
public class RequestTest {
	/**
	 * An offer line as the tests read it: plate ABC123 third, driver fourth, unit 45 fifth and the
	 * number the call button dials sixth.
	 */
	static final String OFFER = "4.69;-74.05;ABC123;Pedro Gomez;45;3109876543";
	MainActivity main;
	ServerSocket server;
	/**
	 * The app's connection, accepted in request; later messages in both directions use it.
	 */
	Socket dispatch;

	@Before
	public void locatedUser() throws Exception {
		Host.user();
		// scroll_lat and scroll_lon are static and may hold a point left by another test, so they
		// are cleared here.
		MainActivity.scroll_lat = null;
		MainActivity.scroll_lon = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.fix("gps", 4.6867, -74.0483);
		// Waits for both the finished fix and the street, so every request starts from a known
		// address.
		await(() -> main.GPS_done && text(R.id.editText1).equals("Calle 100 # 15-"));
		// The server is opened once the user is located and before any request connects.
		server = Host.dispatch();
	}

	@After
	public void stop() throws Exception {
		main.GPS_done = true;
		// Clears connected and closes the server, so nothing from this test carries into the next.
		main.connected = false;
		server.close();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Fills in the address and asks for a taxi paying with the given option. */
	void ask(int payment) {
		((EditText) main.findViewById(R.id.editText1)).setText("Calle 100 # 15-20");
		main.findViewById(R.id.button4).performClick();
		// Item 1 is the cash option, Efectivo, as the first test shows; item 0 is the other
		// option.
		shadowOf(dialog()).clickOnItem(payment);
	}

	/** Asks for a taxi and returns the app's first message. */
	String request(int payment) throws Exception {
		ask(payment);
		// Blocks until the app connects, for at most the 20 s server timeout.
		dispatch = server.accept();
		// Reads only the first message; later ones are read with Host.read again.
		return Host.read(dispatch);
	}

	/** The dispatch server sends a message; the test waits until the screen shows what it brings. */
	void server(String message, java.util.function.BooleanSupplier shown) throws Exception {
		Host.send(dispatch, message);
		// The effect of a server line is only visible on screen, so the test polls until shown
		// holds.
		await(shown);
	}

	void accepted() throws Exception {
		request(1);
		// An offer and then an acceptance, which makes the taxi buttons available to the tests
		// that use them.
		server(OFFER, () -> text(R.id.textView4).equals("Placas: ABC123"));
		server("Servicio aceptado.", () -> shown(R.id.button6));
	}

	@Test
	public void aTaxiRequestChecksTheFormThenSendsAddressUserAndPayment() throws Exception {
		EditText address = main.findViewById(R.id.editText1);
		main.findViewById(R.id.button4).performClick();
		// An empty address opens a dialog titled Direccion Incompleta.
		assertEquals("Direccion Incompleta", shadowOf(dialog()).getTitle().toString());

		address.setText("Calle 100 # 15-20");
		((EditText) main.findViewById(R.id.editText3)).setText("300123");
		main.findViewById(R.id.button4).performClick();
		// A six-digit phone is rejected with a toast.
		assertEquals("Por favor ingrese un numero de celular valido.", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.editText2)).setText("");
		main.findViewById(R.id.button4).performClick();
		// With the name emptied, the missing-fields toast is shown.
		assertEquals("Por favor completar todos los campos requeridos.", ShadowToast.getTextOfLatestToast());

		((EditText) main.findViewById(R.id.editText2)).setText("Ana Ruiz");
		((EditText) main.findViewById(R.id.editText3)).setText("3001234567");
		// The request line is near, the fix's latitude and longitude and the device id, then a
		// space and semicolon-separated address, name, phone and payment name.
		assertEquals("near 4.6867 -74.0483 " + Start.DEVICE_ID + " ;Calle 100 # 15-20;Ana Ruiz;3001234567;Efectivo", request(1));
		assertEquals("Tipo de pago: \nEfectivo", text(R.id.textView8));
		assertTrue(shown(R.id.button9));
		assertFalse(shown(R.id.button4));
		// launched is static and set while a request is under way; the V1 map test shows that it
		// stops touch tracking.
		assertTrue(MainActivity.launched);
	}

	@Test
	public void anOfferItsMovesTheAcceptAMessageAndTheConfirmShowOnScreen() throws Exception {
		request(0);
		server(OFFER, () -> text(R.id.textView4).equals("Placas: ABC123"));
		assertEquals("Pedro Gomez", text(R.id.textView5));
		assertEquals("Movil: 45", text(R.id.textView6));
		// The offer dialog joins the plate, driver and unit lines with a waiting line.
		assertEquals("Placas: ABC123\nPedro Gomez\nMovil: 45\nEsperando respuesta del movil...", message(dialog()));
		Marker taxi = main.taxi;
		assertTrue(MainActivity.mw.markers.contains(taxi));

		// An update line with latitude and longitude replaces the taxi marker with a new one, so
		// the old marker leaves the map.
		server("update 4.7 -74.06", () -> main.taxi != taxi);
		assertFalse(MainActivity.mw.markers.contains(taxi));
		assertEquals(4.7, main.taxi.position.latitude, 0);

		server("Servicio aceptado.", () -> shown(R.id.button6));
		assertEquals("El servicio ha sido: aceptado.", text(R.id.textView3));
		assertTrue(message(dialog()).startsWith("Su servicio ha sido Aceptado."));
		assertTrue(shown(R.id.button2) && shown(R.id.button7) && shown(R.id.button8));

		// Everything after msg, including the leading space, becomes the dialog message.
		server("msg Ya llego", () -> message(dialog()).equals(" Ya llego"));

		// Confirmation ends the service: service_done is set, the cancel button hides, the rate
		// and share buttons show and the taxi marker goes.
		server("Servicio confirmado.", () -> shown(R.id.button10));
		assertTrue(main.service_done);
		assertFalse(shown(R.id.button6));
		assertTrue(shown(R.id.button1) && shown(R.id.button5));
		assertFalse(MainActivity.mw.markers.contains(main.taxi));
	}

	@Test
	public void aNotifiedTaxiIsAwaitedWithSiAndRefusedWithNo() throws Exception {
		request(1);
		// The notify fields are plate, driver, unit and minutes, shown as a question about
		// waiting.
		server("notify;ABC123;Pedro Gomez;45;5", () -> dialog().isShowing()
				&& message(dialog()).equals("El movil 45de Placas:ABC123 esta dispuesto a cumplir su servicio en aprox. 5 minutos. Desea esperarlo?"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Yes sends client_msg, a space, then the text and the user's phone, separated by
		// semicolons.
		assertEquals("client_msg ;Movil, el cliente lo espera.;3001234567", Host.read(dispatch));
		assertTrue(shown(R.id.button8) && shown(R.id.button6));

		server("notify;XYZ987;Luis Diaz;12;9", () -> message(dialog()).startsWith("El movil 12de"));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// No sends Nope and ends the service.
		assertEquals("client_msg ;Nope;3001234567", Host.read(dispatch));
		assertTrue(main.service_done);
		assertTrue(shown(R.id.button10));
	}

	@Test
	public void refusalsNoTaxisAndAnAbortEndTheSearch() throws Exception {
		request(1);
		server(OFFER, () -> text(R.id.textView4).equals("Placas: ABC123"));
		server("Servicio rechazado.", () -> message(dialog()).equals("El servicio ha sido: rechazado."));
		// Expects the status line to keep only rechazado por from the words after Servicio.
		server("Servicio rechazado por el conductor", () -> text(R.id.textView3).equals("El servicio ha sido: rechazado por"));
		// none keeps the search going and shows a notice that all units are being notified.
		server("none", () -> main.tv.getText().toString().equals("Notificando a todos los moviles disponibles. Por favor espere..."));
		// nonot ends the search and clears connected.
		server("nonot", () -> shown(R.id.button10));
		assertTrue(main.service_done);
		assertFalse(main.connected);

		main.findViewById(R.id.button10).performClick();
		// A fresh server on the same port takes the next request's connection.
		server.close();
		server = Host.dispatch();
		request(1);
		server("4.69;-74.05;XYZ987;Luis Diaz;12;3001112233", () -> text(R.id.textView4).equals("Placas: XYZ987"));
		// An abort ends the service and reports that the unit cancelled it.
		server("Servicio abortado.", () -> shown(R.id.button10));
		assertTrue(message(dialog()).startsWith("Su servicio ha sido Cancelado por el movil."));
		assertFalse(main.connected);
	}

	@Test
	public void noTaxisBeforeAnyOfferEndTheSearch() throws Exception {
		request(1);
		// nonot ends the search even before any offer arrives.
		server("nonot", () -> shown(R.id.button10));
		assertFalse(main.connected);
	}

	@Test
	public void aClosedConnectionEndsTheRequestAndItsCancelIsNotSentWithTheNext() throws Exception {
		request(1);
		// Closing the server's side is expected to finish the app's request task and clear
		// connected.
		dispatch.close();
		await(() -> main.networking_2.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(main.connected);
		main.findViewById(R.id.button9).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		main.findViewById(R.id.button10).performClick();
		// The first line on the new connection is the plain request, with no cancel left over from
		// the closed one.
		assertEquals("near 4.6867 -74.0483 " + Start.DEVICE_ID + " ;Calle 100 # 15-20;Ana Ruiz;3001234567;Efectivo", request(1));
	}

	@Test
	public void aRequestThatReachesNoServerEndsQuietly() throws Exception {
		// No server is listening, so the app's connection fails.
		server.close();
		ask(1);
		await(() -> main.networking_2.getStatus() == AsyncTask.Status.FINISHED);
		// The task finishes normally instead of being cancelled.
		assertFalse(main.networking_2.isCancelled());
	}

	@Test
	public void theMessageButtonWritesToTheDriver() throws Exception {
		accepted();
		main.findViewById(R.id.button2).performClick();
		AlertDialog compose = dialog();
		((EditText) shadowOf(compose).getView()).setText("HOLA");
		// The compose dialog sends on its neutral button, wrapping the typed text in a client_msg
		// line.
		press(compose, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("client_msg ;HOLA;3001234567", Host.read(dispatch));
	}

	@Test
	public void cancellingTheServiceOrTheSearchTellsTheServerAndResetsTheScreen() throws Exception {
		accepted();
		main.findViewById(R.id.button6).performClick();
		assertEquals("Esta seguro/a de cancelar su Servicio?", message(dialog()));
		// Confirming sends the cancel line and resets the screen to the ask-again and rate
		// buttons.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("client_msg ;cancel;3001234567", Host.read(dispatch));
		assertTrue(shown(R.id.button10) && shown(R.id.button1));
		assertFalse(shown(R.id.button6) || shown(R.id.button2) || shown(R.id.button7));

		main.findViewById(R.id.button10).performClick();
		server.close();
		server = Host.dispatch();
		request(1);
		// button9 cancels a search that is still waiting and sends the same cancel line.
		main.findViewById(R.id.button9).performClick();
		assertEquals("Esta seguro de cancelar la busqueda?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("client_msg ;cancel;3001234567", Host.read(dispatch));
		assertTrue(shown(R.id.button10));
		assertFalse(shown(R.id.button9));
	}

	@Test
	public void theTaxiDetailsShowPlateDriverUnitAndTheKey() throws Exception {
		accepted();
		// button8 shows the taxi details and a security key; 67 is the value expected for this
		// user and offer.
		main.findViewById(R.id.button8).performClick();
		assertEquals("Su movil asignado es:\nPlacas: ABC123\nConductor: Pedro Gomez\nMovil: 45\nSu clave de seguridad es: 67",
				message(dialog()));
	}

	@Test
	public void theCallButtonDialsTheDriver() throws Exception {
		accepted();
		main.findViewById(R.id.button7).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:3109876543", dial.getDataString());
	}

	@Test
	public void shareAndRateOpenChoosers() throws Exception {
		accepted();
		server("Servicio confirmado.", () -> shown(R.id.button5));
		// Clears the activities started earlier, so the next one read is the share chooser.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.button5).performClick();
		// The share intent is wrapped in a chooser and read back from the chooser's EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Me ha Recogido el movil#Placas: ABC123\n"));
		main.findViewById(R.id.button1).performClick();
		Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// button1 opens a chooser around an e-mail intent.
		assertEquals("message/rfc822", email.getType());
		assertEquals("contacto@citycab.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void askingAgainResetsTheButtonsAndTheMarker() throws Exception {
		accepted();
		server("Servicio confirmado.", () -> shown(R.id.button10));
		// Asking again shows the request button, hides the post-service buttons and puts the user
		// marker back at the fix.
		main.findViewById(R.id.button10).performClick();
		assertTrue(shown(R.id.button4));
		assertFalse(shown(R.id.button10) || shown(R.id.button1) || shown(R.id.button5) || shown(R.id.button2));
		assertEquals(main.client1.position.latitude, 4.6867, 0);
		assertTrue(MainActivity.mw.markers.contains(main.client1));

		main.findViewById(R.id.button1).setVisibility(View.VISIBLE);
		main.findViewById(R.id.button4).setVisibility(View.INVISIBLE);
		// cancel can also be called directly with a null view, and it does the same reset.
		main.cancel(null);
		assertTrue(shown(R.id.button4));
		assertFalse(shown(R.id.button1));
	}
}
