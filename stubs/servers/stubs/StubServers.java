// Stand-ins for the outside servers that the app calls, which cannot be reached here: the
// OpenWeatherMap XML feeds (daily, current, 3-hour), the ipify address echo (HTTPS) and the
// ipinfodb and ipgeobase city look-ups. They answer from stubs/weather-data.txt on this machine;
// the app reaches them under their own host names through stubs/hosts (-Djdk.net.hosts.file).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
	static final String DATA = "stubs/weather-data.txt";
	private final List<HttpServer> servers = new ArrayList<>();

	/** Starts the servers on 127.0.0.1 at the ports of the app's URLs: 80, 7020 and 443. */
	public static StubServers start() throws Exception {
		StubServers s = new StubServers();
		InetAddress local = InetAddress.getLoopbackAddress();
		HttpServer web = HttpServer.create(new InetSocketAddress(local, 80), 0);
		web.createContext("/data/2.5/", s::weather);
		web.createContext("/v3/ip-city/", s::ipinfodb);
		HttpServer geo = HttpServer.create(new InetSocketAddress(local, 7020), 0);
		geo.createContext("/geo", s::ipgeobase);
		HttpsServer echo = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		echo.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		// Every path answers with JSON holding the caller's address as seen on the loopback
		// socket, whatever the format parameter. The ipify service instead answers in plain text
		// unless format=json is asked for, and it reports the public address.
		echo.createContext("/", ex -> send(ex, 200, "{\"ip\":\"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\"}", StandardCharsets.UTF_8));
		for (HttpServer server : new HttpServer[] { web, geo, echo }) {
			server.start();
			s.servers.add(server);
		}
		return s;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/ipify.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** The rows of the data file whose first field is kind, without that field. */
	static List<String[]> rows(String kind) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8))
			if (line.startsWith(kind + "|"))
				rows.add(line.substring(kind.length() + 1).split("\\|"));
		return rows;
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void send(HttpExchange ex, int status, String body, Charset charset) throws IOException {
		byte[] bytes = body.getBytes(charset);
		ex.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/xml") + "; charset=" + charset.name());
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Only the q and cnt parameters are read. The API key, which OpenWeatherMap checks, and units
	 * and lang, which it honours, are all ignored here, so any key is accepted and values come
	 * back exactly as the data file holds them.
	 */
	private void weather(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String[] city = null;
		for (String[] row : rows("city"))
			if (row[0].equalsIgnoreCase(q.getOrDefault("q", "").trim()))
				city = row;
		String path = ex.getRequestURI().getPath();
		if (city == null) {
			send(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}", StandardCharsets.UTF_8);
			return;
		}
		Map<String, String> names = new HashMap<>();
		for (String[] row : rows("cond"))
			names.put(row[0], row[1]);
		Forecast f = new Forecast(city, names, LocalDate.now());
		if (path.endsWith("/forecast/daily"))
			send(ex, 200, f.daily(Integer.parseInt(q.getOrDefault("cnt", "7"))), StandardCharsets.UTF_8);
		else if (path.endsWith("/weather"))
			send(ex, 200, f.current(), StandardCharsets.UTF_8);
		else if (path.endsWith("/forecast"))
			send(ex, 200, f.hourly(), StandardCharsets.UTF_8);
		else
			send(ex, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}", StandardCharsets.UTF_8);
	}

	/** The data file's ip row whose range holds the address, or null. */
	static String[] lookUp(String ip) throws IOException {
		long address = toNumber(ip);
		for (String[] row : rows("ip"))
			if (address >= toNumber(row[0]) && address <= toNumber(row[1]))
				return row;
		return null;
	}

	static long toNumber(String ip) {
		long n = 0;
		for (String part : ip.trim().split("\\."))
			n = n * 256 + Integer.parseInt(part);
		return n;
	}

	private void ipinfodb(HttpExchange ex) throws IOException {
		String ip = query(ex).getOrDefault("ip", "");
		String[] row = lookUp(ip);
		// The answer carries only a status and a city name, whereas the ipinfodb ip-city answer
		// also gives country, region and coordinates.
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n"
				+ (row == null ? "<statusCode>ERROR</statusCode>\n<statusMessage>Invalid IP address.</statusMessage>\n"
						: "<statusCode>OK</statusCode>\n<statusMessage></statusMessage>\n<ipAddress>" + ip + "</ipAddress>\n<cityName>" + row[2] + "</cityName>\n")
				+ "</Response>\n";
		send(ex, 200, body, StandardCharsets.UTF_8);
	}

	private void ipgeobase(HttpExchange ex) throws IOException {
		String ip = query(ex).getOrDefault("ip", "");
		String[] row = lookUp(ip);
		String body = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<ip-answer>\n<ip value=\"" + ip + "\">"
				+ (row == null ? "<message>Not found</message>" : "<inetnum>" + row[0] + " - " + row[1] + "</inetnum><city>" + row[3] + "</city>")
				+ "</ip>\n</ip-answer>\n";
		send(ex, 200, body, Charset.forName("windows-1251"));
	}

	/** Renders one city of the data file as the three feeds, its first day being today. */
	static final class Forecast {
		final String[] city;
		final Map<String, String> names;
		final LocalDate today;

		Forecast(String[] city, Map<String, String> names, LocalDate today) {
			this.city = city;
			this.names = names;
			this.today = today;
		}

		String[] day(int i) {
			return city[10].split(";")[i].split("/");
		}

		int days() {
			return city[10].split(";").length;
		}

		String symbol(String code) {
			return "<symbol number=\"" + code + "\" name=\"" + names.getOrDefault(code, "") + "\"/>";
		}

		String sun(LocalDate date) {
			return "<sun rise=\"" + date + "T" + city[8] + ":00\" set=\"" + date + "T" + city[9] + ":00\"/>";
		}

		String daily(int count) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata>\n<location><name>" + city[0]
					+ "</name><country>" + city[1] + "</country></location>\n" + sun(today) + "\n<forecast>\n");
			for (int i = 0; i < Math.min(count, days()); i++) {
				String[] d = day(i);
				xml.append("<time day=\"").append(today.plusDays(i)).append("\">").append(symbol(d[2]))
						.append("<windDirection code=\"").append(d[4]).append("\"/><windSpeed mps=\"").append(d[3])
						.append("\"/><temperature day=\"").append(d[1]).append("\" min=\"").append(d[0]).append("\" max=\"").append(d[1])
						.append("\"/><pressure unit=\"hPa\" value=\"").append(d[6]).append("\"/><humidity value=\"").append(d[5])
						.append("\" unit=\"%\"/></time>\n");
			}
			return xml.append("</forecast>\n</weatherdata>\n").toString();
		}

		String current() {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>\n<city name=\"" + city[0] + "\"><country>" + city[1] + "</country>"
					+ sun(today) + "</city>\n<temperature value=\"" + city[2] + "\" unit=\"metric\"/>\n<humidity value=\"" + city[6]
					+ "\" unit=\"%\"/>\n<pressure value=\"" + city[7] + "\" unit=\"hPa\"/>\n<wind><speed value=\"" + city[4]
					+ "\"/><direction code=\"" + city[5] + "\"/></wind>\n<weather number=\"" + city[3] + "\" value=\""
					+ names.getOrDefault(city[3], "") + "\"/>\n</current>\n";
		}

		/**
		 * Three-hour periods of the first five days. The temperature follows the day's min and max,
		 * lowest at 03:00 and highest at 15:00.
		 */
		String hourly() {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata>\n<location><name>" + city[0]
					+ "</name></location>\n<forecast>\n");
			for (int i = 0; i < Math.min(5, days()); i++) {
				String[] d = day(i);
				double min = Double.parseDouble(d[0]), max = Double.parseDouble(d[1]);
				for (int hour = 0; hour < 24; hour += 3) {
					double t = min + (max - min) * (1 - Math.cos(Math.PI * (hour - 3) / 12)) / 2;
					String from = String.format(Locale.ROOT, "%sT%02d:00:00", today.plusDays(i), hour);
					String to = hour == 21 ? today.plusDays(i + 1) + "T00:00:00" : String.format(Locale.ROOT, "%sT%02d:00:00", today.plusDays(i), hour + 3);
					xml.append("<time from=\"").append(from).append("\" to=\"").append(to).append("\">").append(symbol(d[2]))
							.append(String.format(Locale.ROOT, "<temperature unit=\"celsius\" value=\"%.1f\" min=\"%.1f\" max=\"%.1f\"/>", t, t - 0.5, t + 0.5))
							.append("</time>\n");
				}
			}
			return xml.append("</forecast>\n</weatherdata>\n").toString();
		}
	}
}
