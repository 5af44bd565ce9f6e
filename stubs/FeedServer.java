/*
 * Stand-in for the weather feed and map servers, which can't be had here. It serves the feed
 * document of every place in places.txt (pw.php?idclient=...), or of one WMO id (pw.php?wmo=...),
 * and a placeholder image for each map (/Meteos/map/serbia, /Meteos/map/europe). The app reaches
 * it through the JVM's http.proxyHost/http.proxyPort, so the request line holds the whole URL.
 * Run on its own: java stubs/FeedServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FeedServer {

	static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", FeedServer::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		byte[] body = null;
		String type = "image/png";
		if (path.equals("/Meteos/map/serbia") || path.equals("/Meteos/map/europe")) {
			body = Files.readAllBytes(DIR.resolve(path.substring(12) + ".png"));
		} else if (path.equals("/xml/pw.php") && query != null) {
			type = "text/xml; charset=UTF-8";
			if (query.startsWith("wmo=")) {
				body = feed(query.substring(4)).getBytes(StandardCharsets.UTF_8);
			} else if (query.startsWith("idclient=")) {
				body = feed(null).getBytes(StandardCharsets.UTF_8);
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The feed document of every place, or of the place with the given id only. */
	public static String feed(String id) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<countries><country><name>Srbija</name>\n");
		for (String[] place : places()) {
			if (id != null && !id.equals(place[0])) continue;
			xml.append("<location>");
			tags(xml, "id", place[0], "name", place[1], "lat", place[2], "lon", place[3], "height", place[4]);
			xml.append("<observations>");
			if (!place[5].equals("-")) {
				xml.append("<observation>");
				tags(xml, "windspeed", place[7], "mslp", place[9], "winddir", place[8], "humid", place[6],
						"symbol", place[10], "datetime", datetime(0, -1), "temperature", place[5]);
				xml.append("</observation>");
			}
			xml.append("</observations>");
			xml.append("<forecasts>");
			String[] days = place[11].split(",");
			for (int day = 0; day < days.length; day++) {
				String[] forecast = days[day].split("/");
				xml.append("<forecast>");
				tags(xml, "datetime", datetime(day, 12), "min", forecast[0], "max", forecast[1], "symbol", forecast[2],
						"windspeed", place[7], "mslp", place[9], "winddir", place[8]);
				xml.append("</forecast>");
			}
			xml.append("</forecasts></location>\n");
		}
		return xml.append("</country></countries>\n").toString();
	}

	/** The places of places.txt, each split into its fields. */
	public static List<String[]> places() throws IOException {
		return Files.readAllLines(DIR.resolve("places.txt")).stream()
				.filter(line -> !line.startsWith("#") && !line.isBlank())
				.map(line -> line.split(";")).toList();
	}

	static void tags(StringBuilder xml, String... nameValue) {
		for (int i = 0; i < nameValue.length; i += 2) {
			xml.append('<').append(nameValue[i]).append('>').append(nameValue[i + 1])
					.append("</").append(nameValue[i]).append('>');
		}
	}

	/** yyyyMMddHHmmss of today plus the given days, at the given hour (-1: this hour). */
	static String datetime(int days, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		if (hour >= 0) calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
	}
}
