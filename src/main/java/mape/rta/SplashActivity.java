package mape.rta;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Pantalla de bienvenida: se muestra unos segundos y luego deja seguir la
 * busqueda de la ubicacion (MainActivity.running).
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				MainActivity.running = false;
				finish();
			}
		}, 3000);
	}
}
