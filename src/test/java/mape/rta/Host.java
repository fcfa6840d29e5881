package mape.rta;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: a registered user's files, and a loopback dispatch server on the app's port. */
class Host {
	/** A phone with a registered user whose splash has closed. */
	static void user() throws Exception {
		Start.phone();
		registered("Ana Ruiz", "3001234567");
		MainActivity.running = false;
		LocatingTest.TestGeocoder.street = "Calle 100 # 15-20";
	}

	static void registered(String name, String tel) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		write(c, "name", name.getBytes());
		write(c, "tel", tel.getBytes());
		write(c, "extra", new byte[0]);
		write(c, "name_size", new byte[] { (byte) name.length() });
		write(c, "tel_size", new byte[] { (byte) tel.length() });
		write(c, "extra_size", new byte[] { 0 });
	}

	static void write(Context c, String file, byte[] data) throws Exception {
		try (FileOutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(data);
		}
	}

	static ServerSocket dispatch() throws Exception {
		ServerSocket server = new ServerSocket(12000, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(20000);
		return server;
	}

	/** Reads one message of the app: it comes a byte at a time and ends when nothing more comes for a moment. */
	static String read(Socket socket) throws Exception {
		socket.setSoTimeout(20000);
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(in.read());
		socket.setSoTimeout(300);
		try {
			for (int b; (b = in.read()) >= 0;) {
				message.write(b);
			}
		} catch (java.net.SocketTimeoutException e) {
			// the message is whole
		}
		return message.toString();
	}

	static void send(Socket socket, String message) throws Exception {
		socket.getOutputStream().write(message.getBytes());
		socket.getOutputStream().flush();
	}

	static String readAll(Socket socket) throws Exception {
		socket.setSoTimeout(20000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		socket.getInputStream().transferTo(out);
		return out.toString();
	}
}
