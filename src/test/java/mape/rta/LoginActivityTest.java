/*
 * Drives the registration screen: its one-field-at-a-time form checks, the registration line it
 * sends to the dispatch port, the files it saves, and how saved files let a phone skip the form.
 * Also checks the exit dialog that the map screen shares.
 */
package mape.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void phone() {
		Start.phone();
	}

	@Test
	public void firstStartChecksTheFormThenRegistersAndOpensTheMap() throws Exception {
		Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
		EditText name = login.findViewById(R.id.txtname);
		EditText tel = login.findViewById(R.id.txt_tel);
		EditText email = login.findViewById(R.id.txt_email);

		// Errors come one field at a time: an empty name first, then the six-digit phone, then the
		// e-mail ana@correo. No screen opens while any check fails.
		login.findViewById(R.id.entrar).performClick();
		assertEquals("Completa tu nombre.", name.getError().toString());
		name.setText("Ana Ruiz");
		tel.setText("300123");
		login.findViewById(R.id.entrar).performClick();
		assertEquals("Revisa tu numero telefonico.", tel.getError().toString());
		tel.setText("3001234567");
		email.setText("ana@correo");
		login.findViewById(R.id.entrar).performClick();
		assertEquals("Verifica tu E-mail.", email.getError().toString());
		assertNull(shadowOf(login).getNextStartedActivity());

		email.setText("ana@correo.com");
		String sent;
		// The server must be listening before the click, because registering connects to the
		// loopback port that Host.dispatch opens.
		try (ServerSocket server = Host.dispatch()) {
			login.findViewById(R.id.entrar).performClick();
			try (Socket app = server.accept()) {
				// readAll reads to end of stream, so it returns only once the app closes its side.
				sent = Host.readAll(app);
			}
		}
		// Semicolon-separated fields: a command word, 0, the device id, name, phone and e-mail.
		assertEquals("Cruser;0;" + Start.DEVICE_ID + ";Ana Ruiz;3001234567;ana@correo.com", sent);
		// Each size file holds a single byte: 8 characters for the name, 10 for the phone.
		assertEquals(8, login.openFileInput("name_size").read());
		assertEquals(10, login.openFileInput("tel_size").read());
		assertEquals("NO", new String(login.openFileInput("u_panico").readAllBytes()));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRegistrationThatReachesNoServerSaysSo() throws Exception {
		Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
		((EditText) login.findViewById(R.id.txtname)).setText("Ana Ruiz");
		((EditText) login.findViewById(R.id.txt_tel)).setText("3001234567");
		((EditText) login.findViewById(R.id.txt_email)).setText("ana@correo.com");
		// This test opens no Host.dispatch, so nothing accepts the app's connection.
		login.findViewById(R.id.entrar).performClick();
		LocatingTest.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No se pudo registrar el usuario"));
	}

	@Test
	public void aReturningUserGoesStraightToTheMapUnlessThePhoneIsShort() throws Exception {
		Host.registered("Ana Ruiz", "3001234567");
		Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
		// With valid saved files the form's button is never found and MainActivity starts at once.
		assertNull(login.findViewById(R.id.entrar));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// A six-digit saved phone is treated as not registered, so the form shows and nothing
		// starts.
		Host.registered("Ana Ruiz", "300123");
		login = Robolectric.buildActivity(Login_Activity.class).setup().get();
		assertTrue(login.findViewById(R.id.entrar).isShown());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void backAsksBeforeLeavingAndNoKeepsTheApp() throws Exception {
		Host.registered("Ana Ruiz", "3001234567");
		Activity[] screens = { Robolectric.buildActivity(Login_Activity.class).setup().get(),
				Robolectric.buildActivity(MainActivity.class).setup().get() };
		for (Activity screen : screens) {
			screen.onBackPressed();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Desea cerrar la aplicacion?", shadowOf(dialog).getMessage().toString());
			// The negative button closes the dialog and leaves the screen running.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(dialog.isShowing());
			assertFalse(screen.isFinishing());
		}
		((MainActivity) screens[1]).GPS_done = true;
	}
}
