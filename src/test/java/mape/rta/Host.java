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

	/** Reads what one message of the app brings, waiting at most a few seconds. */
	static String read(Socket socket) throws Exception {
		socket.setSoTimeout(20000);
		InputStream in = socket.getInputStream();
		byte[] buf = new byte[4096];
		int n = in.read(buf);
		return new String(buf, 0, Math.max(n, 0));
	}

	static String readAll(Socket socket) throws Exception {
		socket.setSoTimeout(20000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		socket.getInputStream().transferTo(out);
		return out.toString();
	}
}
