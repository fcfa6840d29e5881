// Stand-in for the dispatch server (a server that commands other machines): it listens on port 12000,
// prints each message an app sends on a line of its own, and sends each line typed on its standard
// input, without the line end, to the latest connection as one message.
// Run on its own: java stubs/servers/DispatchServer.java
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class DispatchServer {
	static volatile Socket latest;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(12000);
		System.out.println("Dispatch stand-in listening on port 12000");
		Thread typed = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = in.readLine()) != null;) {
					try {
						OutputStream out = latest.getOutputStream();
						out.write(line.getBytes(StandardCharsets.UTF_8));
						out.flush();
					} catch (Exception e) {
						System.out.println("(not sent: no app connected)");
					}
				}
			} catch (Exception e) {
				// standard input closed
			}
		});
		typed.setDaemon(true);
		typed.start();
		while (true) {
			Socket s = server.accept();
			latest = s;
			new Thread(() -> {
				// a message comes as many small writes: it ends when nothing more comes for a moment
				StringBuilder message = new StringBuilder();
				try {
					s.setSoTimeout(200);
					InputStream in = s.getInputStream();
					byte[] buf = new byte[4096];
					while (true) {
						try {
							int n = in.read(buf);
							if (n < 0) {
								break;
							}
							message.append(new String(buf, 0, n, StandardCharsets.UTF_8));
						} catch (SocketTimeoutException e) {
							if (message.length() > 0) {
								System.out.println(message);
								message.setLength(0);
							}
						}
					}
				} catch (Exception e) {
					// the app closed the connection
				}
				if (message.length() > 0) {
					System.out.println(message);
				}
			}).start();
		}
	}
}
