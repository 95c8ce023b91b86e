// Stands in for the card API server that the app calls (greetingcards.php, global.php and the
// images under /images/), which cannot be reached here. It answers on every host name the app
// uses (a hosts file maps them to 127.0.0.1) with data from small text files in stubs/server/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Reads the tab-separated data files once in the constructor, before the server starts, into
 * categories keyed by id in file order, a set of image names and a map of release notes; after
 * that only the registration set changes, which is why it alone is a concurrent set while four
 * pool threads serve requests. Each request passes through handle, which picks a reply from the
 * path and the func query parameter, writes hand-built JSON or a generated PNG, and closes the
 * exchange in a finally block. Images are served only for names listed in images.tsv, and
 * registrations are held in memory only.
 */
public class ApiServer {
	private static final String IMAGES = "http://api.cards.example/images/";

	/** One category: its type (background, frame or messages), id, name and items in order. */
	private static class Category {
		String type;
		int id;
		String name;
		// each item is {id, text}: the image name for background and frame, the message otherwise
		List<String[]> items = new ArrayList<String[]>();
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private String appUrl;
	private final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
	private final Set<String> imageNames = new HashSet<String>();
	private final Map<String, String> notes = new HashMap<String, String>();
	private final Set<String> registrations = ConcurrentHashMap.newKeySet();

	private ApiServer(int port, Path data) throws IOException {
		load(data);
		executor = Executors.newFixedThreadPool(4);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the server on 127.0.0.1:80. */
	public static ApiServer start() throws IOException {
		return start(80);
	}

	/** Starts the server on 127.0.0.1 and the given port, with the data of stubs/server/data or of the system property stubserver.data. */
	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Whether the server holds the notification registration (packageName, regId). */
	public boolean hasRegistration(String packageName, String regId) {
		return registrations.contains(packageName + "\n" + regId);
	}

	/** Serves on port 80 until the process is ended. */
	public static void main(String[] args) throws IOException {
		start();
		System.out.println("API server on 127.0.0.1:80");
	}

	// ---- data: tab-separated lines, '#' starts a comment line ----

	private void load(Path dir) throws IOException {
		appUrl = lines(dir.resolve("appurl.txt")).get(0)[0];
		for (String[] f : lines(dir.resolve("categories.tsv"))) {
			Category category = new Category();
			category.type = f[0];
			category.id = Integer.parseInt(f[1]);
			category.name = f[2];
			categories.put(category.id, category);
		}
		for (String[] f : lines(dir.resolve("images.tsv"))) {
			categories.get(Integer.parseInt(f[0])).items.add(new String[] { f[1], f[2] });
			imageNames.add(f[2]);
		}
		for (String[] f : lines(dir.resolve("messages.tsv"))) {
			categories.get(Integer.parseInt(f[0])).items.add(new String[] { f[1], f[2] });
		}
		for (String[] f : lines(dir.resolve("notes.tsv"))) {
			notes.put(f[0], f[1]);
		}
	}

	private static List<String[]> lines(Path file) throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				result.add(line.split("\t"));
			}
		}
		return result;
	}

	// ---- requests ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String func = query.getOrDefault("func", "");
			if (path.equals("/greetingcards.php")) {
				switch (func) {
				case "appurl":
					json(exchange, 200, "{\"appurl\": " + quote(appUrl) + "}");
					return;
				case "categories":
					categories(exchange, query.getOrDefault("t", ""));
					return;
				case "images":
					String t = query.getOrDefault("t", "");
					if (!t.equals("0") && !t.equals("1")) {
						error(exchange, 400, "unknown image type: " + t);
						return;
					}
					items(exchange, query, t.equals("0") ? "background" : "frame");
					return;
				case "messages":
					items(exchange, query, "messages");
					return;
				}
			} else if (path.equals("/global.php")) {
				String pckname = query.getOrDefault("pckname", "");
				String regid = query.getOrDefault("regid", "");
				switch (func) {
				case "getReleaseNotes":
					if (notes.containsKey(pckname)) {
						json(exchange, 200, "{\"notes\": " + quote(notes.get(pckname)) + "}");
					} else {
						error(exchange, 404, "no release notes for " + pckname);
					}
					return;
				case "addNotificationRegistration":
					boolean added = !pckname.isEmpty() && !regid.isEmpty();
					if (added) {
						registrations.add(pckname + "\n" + regid);
					}
					json(exchange, 200, "{\"success\": " + added + "}");
					return;
				case "removeNotificationRegistration":
					boolean removed = registrations.remove(pckname + "\n" + regid);
					json(exchange, 200, "{\"success\": " + removed + "}");
					return;
				}
			} else if (path.startsWith("/images/")) {
				image(exchange, path.substring("/images/".length()));
				return;
			} else {
				error(exchange, 404, "unknown path: " + path);
				return;
			}
			error(exchange, 404, "unknown func: " + func);
		} finally {
			exchange.close();
		}
	}

	private void categories(HttpExchange exchange, String type) throws IOException {
		if (!type.equals("background") && !type.equals("frame") && !type.equals("messages")) {
			error(exchange, 400, "unknown category type: " + type);
			return;
		}
		StringBuilder sb = new StringBuilder("{\"categories\": [");
		String separator = "";
		for (Category category : categories.values()) {
			if (category.type.equals(type)) {
				sb.append(separator).append("{\"id\": ").append(category.id).append(", \"name\": ").append(quote(category.name)).append("}");
				separator = ", ";
			}
		}
		json(exchange, 200, sb.append("]}").toString());
	}

	/** A page (items o .. o+l-1) of the images or messages of category cid, which must be of the given type. */
	private void items(HttpExchange exchange, Map<String, String> query, String type) throws IOException {
		int cid, o, l;
		try {
			cid = Integer.parseInt(query.getOrDefault("cid", ""));
			o = Integer.parseInt(query.getOrDefault("o", ""));
			l = Integer.parseInt(query.getOrDefault("l", ""));
		} catch (NumberFormatException e) {
			error(exchange, 400, "cid, o and l must be numbers");
			return;
		}
		Category category = categories.get(cid);
		if (category == null || !category.type.equals(type)) {
			error(exchange, 400, "no " + type + " category " + cid);
			return;
		}
		if (o < 0 || l < 0) {
			error(exchange, 400, "o and l must not be negative");
			return;
		}
		List<String[]> page = category.items.subList(Math.min(o, category.items.size()), (int)Math.min((long)o + l, category.items.size()));

		StringBuilder sb = new StringBuilder();
		sb.append("{\"count\": ").append(page.size()).append(", \"total\": ").append(category.items.size());
		if (type.equals("messages")) {
			sb.append(", \"messages\": ").append(array(page, "message", ""));
		} else {
			sb.append(", \"images\": ").append(array(page, "thumb", IMAGES));
		}
		json(exchange, 200, sb.append("}").toString());
	}

	private static String array(List<String[]> items, String field, String urlPrefix) {
		StringBuilder sb = new StringBuilder("[");
		String separator = "";
		for (String[] item : items) {
			String value = urlPrefix.isEmpty() ? item[1] : urlPrefix + item[1] + "_tn.png";
			sb.append(separator).append("{\"id\": ").append(item[0]).append(", \"").append(field).append("\": ").append(quote(value)).append("}");
			separator = ", ";
		}
		return sb.append("]").toString();
	}

	/** NAME_tn.png (72x72 thumbnail) or NAME_s.png (480x480 full image): a solid colour made from NAME. */
	private void image(HttpExchange exchange, String file) throws IOException {
		String name;
		int size;
		if (file.endsWith("_tn.png")) {
			name = file.substring(0, file.length() - "_tn.png".length());
			size = 72;
		} else if (file.endsWith("_s.png")) {
			name = file.substring(0, file.length() - "_s.png".length());
			size = 480;
		} else {
			name = null;
			size = 0;
		}
		if (name == null || !imageNames.contains(name)) {
			error(exchange, 404, "no image " + file);
			return;
		}
		int hash = name.hashCode() * 0x9E3779B1;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color((hash ^ (hash >>> 15)) & 0xFFFFFF));
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	// ---- helpers ----

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	/** A JSON string literal; characters outside printable ASCII are written as \\uXXXX. */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7E) {
				sb.append(String.format("\\u%04x", (int)c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		json(exchange, status, "{\"error\": " + quote(message) + "}");
	}

	private static void json(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
