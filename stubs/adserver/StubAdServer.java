// Stand-in, not the real code: see the class comment and README.md.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ad network's server (and the game's push server), in its own JVM on 127.0.0.1 ports 80 and
 * 443 (TLS, key for ad.adnetwork.example). Each zone's data are files in the data folder:
 * ZONE/iconbanner.txt, ZONE/interstitial.txt, ZONE/applist.csv; images are img/NAME. An unknown zone or file
 * is 404. Every request it answers is logged on one line, scheme first. It ends when the process that started it
 * ends.
 *
 * Arguments: data folder, log file, PKCS12 key store (password "stubpass").
 */
public class StubAdServer {
	private static final String PASSWORD = "stubpass";

	private static Path data;
	private static PrintWriter log;

	public static void main(String[] args) throws Exception {
		data = Paths.get(args[0]);
		log = new PrintWriter(new FileWriter(args[1], true), true);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[2])));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", StubAdServer::handle);
			server.start();
		}
		ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
	}

	private static SSLContext sslContext(String keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod())) {
			query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> params = parse(query);
		byte[] body = null;
		if (path.equals("/api/ad_data/iconbanner.php")) {
			body = zoneFile(params.get("zoneid"), "iconbanner.txt");
		} else if (path.equals("/api/ad_data/interstitial.php")) {
			body = zoneFile(params.get("zoneid"), "interstitial.txt");
		} else if (path.equals("/moreApps/dataCSV2.php")) {
			body = zoneFile(params.get("zoneId"), "applist.csv");
		} else if (path.startsWith("/img/")) {
			body = zoneFile("img", path.substring(5));
		} else if (path.equals("/track.jpg") || path.equals("/ping/moreapps") || path.startsWith("/gcm/")) {
			body = new byte[0];
		}
		int status = body == null ? 404 : 200;
		String scheme = ex instanceof HttpsExchange ? "https " : "http ";
		log.println(scheme + ex.getRequestMethod() + " " + path + " " + (query == null ? "" : query) + " " + status);
		ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** The file's bytes, or null for a name that is not a plain file name or a file that is not there. */
	private static byte[] zoneFile(String folder, String name) throws IOException {
		if (folder == null || !folder.matches("[\\w.-]+") || !name.matches("[\\w.-]+") || name.startsWith(".")) {
			return null;
		}
		Path file = data.resolve(folder).resolve(name);
		return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return params;
	}
}
