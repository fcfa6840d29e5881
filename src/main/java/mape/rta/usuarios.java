package mape.rta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class usuarios.
 */
public class usuarios {
	
	/** The bandera. */
	public boolean bandera;
	
	/** Datos del usuario. */
	public String nombre, cedula, telefono, email, telefono2;
	
	/**
	 * Instantiates a new usuarios.
	 *
	 * @param nombre the nombre
	 * @param telefono the telefono
	 * @param email the email
	 * @param cedula the cedula
	 * @param telefono2 the telefono2
	 */
	public usuarios(String nombre, String telefono, String email,
			String cedula, String telefono2) {
		this.nombre = nombre;
		this.telefono = telefono;
		this.email = email;
		this.cedula = cedula;
		this.telefono2 = telefono2;
	}
	
	/**
	 * Instantiates a new usuarios.
	 *
	 * @param nombre the nombre
	 * @param telefono the telefono
	 * @param email the email
	 */
	public usuarios(String nombre, String telefono, String email) {
		this.nombre = nombre;
		this.telefono = telefono;
		this.email = email;
	}

	// verifica que el nombre no este vacio
	/**
	 * Check_user.
	 *
	 * @return true, if successful
	 */
	public boolean check_user() {
		if (nombre.equals("")) {
			bandera = false;
		} else {
			bandera = true;
		}
		return bandera;
	}

	// verifica la extructura del numero telefonico
	/**
	 * Check_telefono.
	 *
	 * @return true, if successful
	 */
	public boolean check_telefono() {
		if (telefono.length() < 10) {
			bandera = false;
		} else {
			bandera = true;
		}
		return bandera;
	}

	// verifica la extructura del email
	/**
	 * Check_email.
	 *
	 * @return true, if successful
	 */
	public boolean check_email() {
		Pattern pat = Pattern
				.compile("^([0-9a-zA-Z]([_.\\w]*[0-9a-zA-Z])*@([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]\\.)+([a-zA-Z]{2,9}\\.)*[a-zA-Z]{2,3})$");
		Matcher mat = pat.matcher(email);
		if (mat.find()) {
			bandera = true;
		} else {
			bandera = false;
		}
		return bandera;
	}

	// verifica la extructura del segundo numero telefonico
	/**
	 * Check_telefono2.
	 *
	 * @return true, if successful
	 */
	public boolean check_telefono2() {
		if (telefono2.length() < 7) {
			bandera = false;
		} else {
			bandera = true;
		}
		return bandera;
	}
	
	// verificar la estructura del numero de cedula

	/**
	 * Check_cedula.
	 *
	 * @return true, if successful
	 */
	public boolean check_cedula(){
		if(cedula.length()>=6 && cedula.length()<=10){
			bandera = true;
		}else{
			bandera = false;
		}
		return bandera;
	}
}
