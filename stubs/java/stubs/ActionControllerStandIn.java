/*
 * Stand-in for the Action Controller server, which hands work to the worker machines and is not part of this project.
 * A plain HTTP server on the port of ServerURLPrefix (config.properties): it logs the worker in, queues messages by
 * region, and keeps and prints the transactions, logs and screenshots that the worker reports.
 * Its main starts the FTP stand-in too.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ActionControllerStandIn {

	public static final File SCREENSHOT_FOLDER = new File("target/stand-in-screenshots");
	private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	public final Set<String> tokens = ConcurrentHashMap.newKeySet();
	public final List<JSONObject> transactions = new CopyOnWriteArrayList<JSONObject>();
	public final List<Map<String, String>> logs = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> screenshots = new CopyOnWriteArrayList<Map<String, String>>();
	private final Map<String, Queue<String>> regionQueues = new ConcurrentHashMap<String, Queue<String>>();
	private final Properties config;

	public static void main(String[] args) throws Exception {
		Properties config = loadConfig();
		FtpStandIn.start(config);
		new ActionControllerStandIn(config);
		System.out.println("Stand-ins running: Action Controller on " + config.getProperty("ServerURLPrefix")
				+ ", FTP on " + config.getProperty("ftpHost") + ":21 with home " + FtpStandIn.HOME.getAbsolutePath());
	}

	public static Properties loadConfig() throws IOException {
		Properties config = new Properties();
		try (InputStream input = new FileInputStream("config.properties")) {
			config.load(input);
		}
		return config;
	}

	public ActionControllerStandIn(Properties config) throws IOException {
		this.config = config;
		URL url = new URL(config.getProperty("ServerURLPrefix"));
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", exchange -> respond(exchange, 200, "Action Controller stand-in"));
		server.createContext("/login/login", this::login);
		server.createContext("/worker/getMessageFromRegionQueue", this::getMessage);
		server.createContext("/worker/addMessageToRegionQueue", exchange -> {
			queue(query(exchange).get("regionQueueName"), body(exchange));
			respond(exchange, 200, "Message queued");
		});
		server.createContext("/seleniumAPI/addTransaction", this::addTransaction);
		server.createContext("/seleniumAPI/addSeleniumLog", this::addSeleniumLog);
		server.createContext("/fileupload/uploadScreenshots", this::uploadScreenshot);
		server.start();
	}

	public void queue(String region, String message) {
		try {
			message = new JSONObject(message).toString(); // kept on one line, as the server keeps its messages
		} catch (JSONException e) {
			// queued as it is: the worker reports what it can't parse
		}
		regionQueues.computeIfAbsent(region, r -> new ConcurrentLinkedQueue<String>()).add(message);
		System.out.println("[stand-in] queued for " + region + " : " + message);
	}

	private void login(HttpExchange exchange) throws IOException {
		JSONObject credentials = new JSONObject(body(exchange));
		if (credentials.optString("email").equals(config.getProperty("nodeEmail"))
				&& credentials.optString("password").equals(config.getProperty("nodePassword"))) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			respond(exchange, 200, new JSONObject().put("data", new JSONObject().put("token", token)).toString());
		} else {
			respond(exchange, 401, "{\"message\":\"Invalid credentials\"}");
		}
	}

	private void getMessage(HttpExchange exchange) throws IOException {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
			respond(exchange, 401, "Unauthorized");
			return;
		}
		Queue<String> queue = regionQueues.get(query(exchange).get("regionQueueName"));
		String message = queue == null ? null : queue.poll();
		// the message goes out encoded once more as a JSON string, which the worker unwraps
		respond(exchange, 200, message == null ? "No messages received" : JSONObject.quote(message));
	}

	private void addTransaction(HttpExchange exchange) throws IOException {
		JSONObject transaction = new JSONObject(body(exchange)).put("_id", UUID.randomUUID().toString());
		transactions.add(transaction);
		System.out.println("[stand-in] transaction : " + transaction);
		respond(exchange, 200, transaction.toString());
	}

	private void addSeleniumLog(HttpExchange exchange) throws IOException {
		Map<String, String> log = fields(body(exchange));
		logs.add(log);
		System.out.println("[stand-in] selenium log : " + log);
		respond(exchange, 200, "{\"message\":\"Log added\"}");
	}

	private void uploadScreenshot(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = contentType.substring(contentType.indexOf("boundary=") + 9).getBytes(StandardCharsets.ISO_8859_1);
		MultipartStream multipart = new MultipartStream(exchange.getRequestBody(), boundary, 4096, null);
		Map<String, String> fields = new HashMap<String, String>();
		byte[] photo = null;
		for (boolean next = multipart.skipPreamble(); next; next = multipart.readBoundary()) {
			String headers = multipart.readHeaders();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			multipart.readBodyData(data);
			Matcher name = PART_NAME.matcher(headers);
			if (name.find() && name.group(1).equals("photo")) {
				photo = data.toByteArray();
			} else if (name.find(0)) {
				fields.put(name.group(1), data.toString("UTF-8"));
			}
		}
		if (photo == null) {
			respond(exchange, 400, "{\"message\":\"No photo\"}");
			return;
		}
		SCREENSHOT_FOLDER.mkdirs();
		File saved = new File(SCREENSHOT_FOLDER, fields.get("esResponseID") + "-" + System.nanoTime() + ".png");
		Files.write(saved.toPath(), photo);
		fields.put("file", saved.getPath());
		screenshots.add(fields);
		System.out.println("[stand-in] screenshot : " + fields);
		respond(exchange, 200, "{\"message\":\"Screenshot uploaded\"}");
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		return fields(query == null ? "" : query);
	}

	/** The fields of a query string or a url-encoded form. */
	private static Map<String, String> fields(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		return fields;
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void respond(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
