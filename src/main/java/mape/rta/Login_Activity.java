package mape.rta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

public class Login_Activity extends Activity {
	AsyncTask<Void, Void, Void> crear_user_todos;
	public static Activity estaact;
	// tipo de usuario
	static Boolean uso_panico = true;
	// datos del usuario
	public String nombre, telefono, email, U_panico, cedula, tel2,
			msj_login;
	public String nombre_save, telefono_save;
	public Boolean primera_vez = false;

	String IMEI = "";
 
	// tamaño de los archivos para la lectura y escritura en memoria
	int name_size, tel_size, extra_size, panico_size;
	// IPs servidores
	public String ipBogota = System.getProperty("rta.server", "203.0.113.10");

	public String[] ips = { ipBogota};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		estaact = this;
		// Recibimos el IMEI del telelfono
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
		// leemos el archivo alamcenado para verificar si el usuario ya se logeo
		try {
			FileInputStream fos = openFileInput("name_size");
			name_size = fos.read();
			fos.close();

			fos = openFileInput("tel_size");
			tel_size = fos.read();
			fos.close();

			// abrimos el archivo del nombre del usuario para identificarlo
			openFileInput("name").close();
			fos = openFileInput("name");
			byte[] buffer = new byte[name_size];
			fos.read(buffer, 0, buffer.length);
			// asignamos el nombre leido a "nombre_sve" que se usara como
			// auxiliar
			nombre_save = new String(buffer);
			fos.close();
			// abrimos el archivo del numero del usuario para identificarlo
			fos = openFileInput("tel");
			byte[] buf = new byte[tel_size];
			fos.read(buf, 0, buf.length);
			// asignamos el numero leido a "telefono_save" que se usara como
			// auxiliar
			telefono_save = new String(buf);
			fos.close();
			// verificamos que el nombre no tenga menos de 2 caracteres y de
			// tenerlos indica que el usuario no se ha logeado y deberá hacerlo
			if (nombre_save.length() > 2) {
				// verificamos si el numero tiene menos de 10 digitos, lo cual
				// indica que el archivo no fue diligenciado por un numero
				// telefonico //
				if (telefono_save.length() < 10) {
					primera_vez = true;
				} else {
					primera_vez = false;
				}
			} else {
				primera_vez = true;
			}

		} catch (FileNotFoundException e1) {

			primera_vez = true;

		} catch (IOException e1) {

			primera_vez = true;

		}
		// if primera_vez es true el usuario se debera logear
		if (primera_vez) {
			// cargamos el layout Login_activity.xml
			super.onCreate(savedInstanceState);
			setContentView(R.layout.login_activity);
			// declaramos las variables o componenetes necesarios
			final Button entrar = (Button) findViewById(R.id.entrar);
			final RelativeLayout opcionales = (RelativeLayout) findViewById(R.id.opcionales);
			final EditText name_txt = (EditText) findViewById(R.id.txtname);
			final EditText tel_txt = (EditText) findViewById(R.id.txt_tel);
			final EditText email_txt = (EditText) findViewById(R.id.txt_email);
			// permitirá ver los datos opcionales en todos los escenarios
			opcionales.setVisibility(View.VISIBLE);
			// event handler del boton de loegin
			entrar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// recibimos los datos digitados por el usuario
					nombre = name_txt.getText().toString();
					telefono = tel_txt.getText().toString();
					email = email_txt.getText().toString();
					U_panico = "NO";
					// enviamos los datos a la clase usuario para su
					// verificacion
					usuarios obj_user = new usuarios(nombre, telefono, email);
					if (obj_user.check_user() == false) {
						// indicamos falla en el nombre
						name_txt.setError("Completa tu nombre.");
					} else {
						if (obj_user.check_telefono() == false) {
							// indicamos fallo en el telefono
							tel_txt.setError("Revisa tu numero telefonico.");
						} else {
							if (obj_user.check_email() == false) {
								// indicamos fallo en el email
								email_txt.setError("Verifica tu E-mail.");
							} else {
								// abrimos el archivo donde se guarda el nombre
								// si no existe lo crea

								try {
									final FileOutputStream fos = openFileOutput(
											"name", Context.MODE_PRIVATE);

									// guardamos el tamaño del nombre leido
									name_size = nombre.length();
									// escribimos el nombre
									fos.write(nombre.getBytes());
									fos.close();
									// abrimos el archivo donde se guarda
									// el numero si no existe lo crea
									FileOutputStream fos2 = openFileOutput(
											"tel", Context.MODE_PRIVATE);

									// guardamos el tamaño del numero
									tel_size = telefono.length();
									// escribimos el numero
									fos2.write(telefono.getBytes());
									fos2.close();

									// guardamos la variable int extra por si se
									// tiene que crear un archivo adicional en el
									// futuro ya tiene espacio en el
									// almacenamiento
									FileOutputStream fos10 = openFileOutput(
											"extra", Context.MODE_PRIVATE);
									// aqui se debe escribir el archivo adicional
									fos10.close();
									// guardamos las variables enteras del
									// tamaño los archivos
									// creamos el archivo name_size
									FileOutputStream fos3 = openFileOutput(
											"name_size", Context.MODE_PRIVATE);
									// escribimos el archivo
									fos3.write(name_size);
									fos3.close();
									// creamos el archivo tel_size
									FileOutputStream fos4 = openFileOutput(
											"tel_size", Context.MODE_PRIVATE);
									// escribimos el archivo
									fos4.write(tel_size);
									fos4.close();
									// creamos el archivo extra_size
									FileOutputStream fos11 = openFileOutput(
											"extra_size", Context.MODE_PRIVATE);
									// escribimos el archivo
									fos11.write(extra_size);
									fos11.close();
									// creamos el archivo panico
									FileOutputStream fos12 = openFileOutput(
											"panico", Context.MODE_PRIVATE);
									// escribimos el archivo
									fos12.write(extra_size);
									fos12.close();
									// creamos el archivo u_panico
									FileOutputStream fos13 = openFileOutput(
											"u_panico", Context.MODE_PRIVATE);
									// asignamos el tamaño a la variable
									panico_size = U_panico.length();
									// escribimos en el archivo u_panico y
									// cerramos
									fos13.write(U_panico.getBytes());
									fos13.close();
									// creamos el archivo panico_size
									FileOutputStream fos14 = openFileOutput(
											"panico_size", Context.MODE_PRIVATE);
									// escribimos el archivo
									fos14.write(panico_size);
									fos14.close();

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								// lanzamos el servicio de creacion del usuario
								// en el servidor
								crear_user_todos = new crear_user_todos()
										.execute();

								// pasamos al menu principal
								Intent intent = new Intent(Login_Activity.this,
										MainActivity.class);
								startActivity(intent);

							}
						}
					}
				}
			});
		} else {
			// de no ser necesario el loguin pasa al menu principal
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}

	}
/**
 * codigo para el evento del botón regreso
 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder dialog_activity;

		dialog_activity = new AlertDialog.Builder(this);
		dialog_activity.setTitle("Atencion");
		dialog_activity.setMessage("Desea cerrar la aplicacion?");
		dialog_activity.setPositiveButton("Si",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						System.exit(0);
					}
				});

		dialog_activity.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dialog_activity.show();

	}
	/**
	 * Clase de socket para crear el usuario en cada servidor
	 *
	 */
	public class crear_user_todos extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Socket socket1 = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			BufferedReader br = null;
			msj_login = "Cruser;0;" + IMEI + ";" + Login_Activity.this.nombre
					+ ";" + Login_Activity.this.telefono + ";"
					+ Login_Activity.this.email;

			for (int i = 0; i < ips.length; i++) {

				try {

					socket1 = new Socket(ips[i], 12000);

					dataOutputStream = new DataOutputStream(
							socket1.getOutputStream());
					dataInputStream = new DataInputStream(
							socket1.getInputStream());
					br = new BufferedReader(new InputStreamReader(
							dataInputStream));

				} catch (UnknownHostException e) {
				} catch (IOException e) {
				}
				try {

					// enviamos un mensaje por el socket para la creacion del
					// usuario
					if (dataOutputStream != null) {
						dataOutputStream.writeBytes(msj_login);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(Login_Activity.this,
										"No se pudo registrar el usuario en el servidor. Revise su conexion a Internet.",
										Toast.LENGTH_LONG).show();
							}
						});
					}

				} catch (IOException e) {

				}

				if (socket1 != null) {
					try {
						socket1.close();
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
			}

			return null;
		}
	}
}
