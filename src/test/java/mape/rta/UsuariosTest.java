/*
 * Checks the field validators of usuarios at their limits: an empty name fails, the first phone
 * needs ten digits and the second seven, a cedula takes six to ten digits, and an email needs a
 * user, an @, a domain and a dotted ending.
 */
package mape.rta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsuariosTest {
	@Test
	public void nameMustNotBeEmpty() {
		assertFalse(new usuarios("", "3001234567", "ana@correo.com").check_user());
		assertTrue(new usuarios("A", "3001234567", "ana@correo.com").check_user());
	}

	@Test
	public void phonesNeedTenAndSevenDigits() {
		assertFalse(new usuarios("Ana", "300123456", "").check_telefono());
		assertTrue(new usuarios("Ana", "3001234567", "").check_telefono());
		// With five arguments, the cedula goes fourth and the second phone fifth, as the calls in
		// these tests show.
		assertFalse(new usuarios("Ana", "", "", "", "601234").check_telefono2());
		assertTrue(new usuarios("Ana", "", "", "", "6012345").check_telefono2());
	}

	@Test
	public void cedulaHasSixToTenDigits() {
		assertFalse(new usuarios("Ana", "", "", "12345", "").check_cedula());
		assertTrue(new usuarios("Ana", "", "", "123456", "").check_cedula());
		assertTrue(new usuarios("Ana", "", "", "1234567890", "").check_cedula());
		assertFalse(new usuarios("Ana", "", "", "12345678901", "").check_cedula());
	}

	@Test
	public void emailNeedsUserDomainAndEnding() {
		assertTrue(new usuarios("Ana", "", "ana@correo.com").check_email());
		assertTrue(new usuarios("Ana", "", "ana@correo.com.co").check_email());
		assertTrue(new usuarios("Ana", "", "ana@uno.co").check_email());
		assertFalse(new usuarios("Ana", "", "ana@correo").check_email());
		// The x stands where the dot should be, so the dot before the ending must be a real dot.
		assertFalse(new usuarios("Ana", "", "ana@correoxcom").check_email());
		assertFalse(new usuarios("Ana", "", "correo.com").check_email());
		assertFalse(new usuarios("Ana", "", "").check_email());
	}
}
