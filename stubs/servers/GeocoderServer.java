// Stand-in for the web geocoder (a map service that can't be had here). It serves
// /maps/api/geocode/json?address=... and ?latlng=lat,lng from bogota.txt beside it (address;lat;lng):
// an address finds the entry of its street (the part before " #"), marked partial_match unless the
// whole address is the entry's; a point finds the nearest entry; an unknown street gives no results.
// Run on its own: java stubs/servers/GeocoderServer.java 8090
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GeocoderServer {
	public static void main(String[] args) throws Exception {
		List<String[]> entries = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(GeocoderServer.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).resolveSibling("bogota.txt"))) {
			entries.add(line.split(";"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/maps/api/geocode/json", exchange -> {
			String address = null;
			String latlng = null;
			// The real service also honours parameters such as language; this stub reads only
			// address and latlng and ignores the rest.
			for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = param.split("=", 2);
				if (kv.length == 2 && kv[0].equals("address")) {
					address = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
				} else if (kv.length == 2 && kv[0].equals("latlng")) {
					latlng = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
				}
			}
			String[] found = null;
			boolean partial = false;
			if (address != null) {
				String wanted = address.split(",")[0].trim();
				for (String[] e : entries) {
					if (found == null && street(e[0]).equalsIgnoreCase(street(wanted))) {
						found = e;
						partial = !e[0].equalsIgnoreCase(wanted);
					}
				}
			} else if (latlng != null) {
				double lat = Double.parseDouble(latlng.split(",")[0]);
				double lng = Double.parseDouble(latlng.split(",")[1]);
				double best = Double.MAX_VALUE;
				for (String[] e : entries) {
					double d = Math.pow(Double.parseDouble(e[1]) - lat, 2) + Math.pow(Double.parseDouble(e[2]) - lng, 2);
					if (d < best) {
						best = d;
						found = e;
					}
				}
			}
			// Each result here has the same city, region and country components, where the real
			// service gives the found place's own components.
			String json = found == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
					: "{\"results\":[{\"formatted_address\":\"" + found[0] + ", Bogota, Colombia\","
							+ "\"address_components\":[" + component(found[0]) + "," + component("Bogota") + ","
							+ component("Cundinamarca") + "," + component("Colombia") + "],"
							+ "\"geometry\":{\"location\":{\"lat\":" + found[1] + ",\"lng\":" + found[2] + "}}"
							+ (partial ? ",\"partial_match\":true" : "") + "}],\"status\":\"OK\"}";
			System.out.println(exchange.getRequestURI() + " -> " + json);
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Geocoder stand-in on http://127.0.0.1:" + args[0]);
	}

	static String street(String address) {
		return address.split("#")[0].trim();
	}

	static String component(String name) {
		return "{\"long_name\":\"" + name + "\",\"short_name\":\"" + name + "\"}";
	}
}
