/*
 * Stand-in for the app's web server (its maker's site, which is not available here): the update
 * files (updates/<build>/status.dat and UpdateN.dat, read by app.cards.UpdateManager), the
 * feedback address that com.misatra.tarot.FeedbackAct sends comments to, and the support page
 * (android/support.html). JDK classes only.
 *
 * Everything it serves is computed from a content folder:
 *   <build>/status.txt         plain status text, served masked as updates/<build>/status.dat
 *   <build>/UpdateN/...        an update folder, served zipped and masked as updates/<build>/UpdateN.dat
 *   android/support.html       the support page
 * where <build> is store, sampler or catalog, with "-beta" for the beta channel. Anything else is 404.
 *
 * The feedback host is fixed in the app, so a run points the JVM's http.proxyHost/http.proxyPort at
 * this server; it answers requests in proxy form (absolute URI) as well as in origin form.
 *
 * Run: java stubs/server/WebServer.java <contentDir> <port>    (port 0 picks a free one)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebServer {
	/** FeedbackAct's fixed address is http://www.feedback.example/iphone/thanks.txt?overall=..&comments=.. */
	public static final String FEEDBACK_PATH = "/iphone/thanks.txt";
	public static final String SUPPORT_PATH = "/android/support.html";
	private static final Pattern UPDATES = Pattern.compile("/updates/([A-Za-z0-9_-]+)/(status\\.dat|Update[1-9][0-9]*\\.dat)");

	private final HttpServer http;
	private final File contentDir;
	/** Query parameters (decoded) of every feedback request received, in order. */
	private final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();

	private WebServer(File contentDir, int port) throws IOException {
		this.contentDir = contentDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1 (port 0: a free port) serving the given content folder. */
	public static WebServer start(File contentDir, int port) throws IOException {
		WebServer server = new WebServer(contentDir, port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for the app's baseURL setting. */
	public String getBaseURL() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** Feedback received so far: one map per request, with keys "overall" and "comments". */
	public List<Map<String, String>> feedback() {
		return feedback;
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/server/content");
		WebServer server = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 8000);
		System.out.println("WebServer: serving " + dir.getAbsolutePath() + " at " + server.getBaseURL());
	}

	private void handle(HttpExchange ex) throws IOException {
		// In proxy form the request line holds an absolute URI; getPath() gives the path either way.
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		String type = "application/octet-stream";
		Matcher m = UPDATES.matcher(path);
		if (m.matches()) {
			File build = new File(contentDir, m.group(1));
			String name = m.group(2);
			if (name.equals("status.dat")) {
				File status = new File(build, "status.txt");
				if (status.isFile())
					body = encode(Files.readAllBytes(status.toPath()), name);
			} else {
				File update = new File(build, name.substring(0, name.length() - 4));
				if (update.isDirectory())
					body = encode(zip(update), name);
			}
		} else if (path.equals(FEEDBACK_PATH)) {
			Map<String, String> params = decodeQuery(ex.getRequestURI().getRawQuery());
			feedback.add(params);
			System.out.println("WebServer: feedback overall=" + params.get("overall") + " comments=" + params.get("comments"));
			body = new byte[0];
			type = "text/plain";
		} else if (path.equals(SUPPORT_PATH)) {
			File page = new File(contentDir, SUPPORT_PATH.substring(1));
			if (page.isFile())
				body = Files.readAllBytes(page.toPath());
			type = "text/html; charset=utf-8";
		}
		System.out.println("WebServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
				+ (body == null ? 404 : 200));
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private static Map<String, String> decodeQuery(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		return params;
	}

	/**
	 * Zips an update folder with the folder itself as the top level (UpdateN/...). UpdateManager
	 * creates each directory with a single mkdir, so every directory entry comes before any file.
	 */
	static byte[] zip(File folder) throws IOException {
		Path base = folder.toPath().getParent();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			paths = walk.sorted().collect(Collectors.toList());
		}
		List<Path> ordered = new ArrayList<>();
		for (Path p : paths)
			if (Files.isDirectory(p))
				ordered.add(p);
		for (Path p : paths)
			if (!Files.isDirectory(p))
				ordered.add(p);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path p : ordered) {
				String name = base.relativize(p).toString().replace(File.separatorChar, '/');
				boolean dir = Files.isDirectory(p);
				ZipEntry entry = new ZipEntry(dir ? name + "/" : name);
				entry.setTime(p.toFile().lastModified());
				zip.putNextEntry(entry);
				if (!dir)
					zip.write(Files.readAllBytes(p));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The served form of a payload: payload + MD5(payload), masked with a key stream seeded by
	 * MD5(name) (name = the file's own name, e.g. "status.dat", "Update1.dat"); UpdateManager's
	 * applyKeyMask/deobfuscateFile undo it and check the MD5.
	 */
	static byte[] encode(byte[] payload, String name) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] data = Arrays.copyOf(payload, payload.length + 16);
		System.arraycopy(md5.digest(payload), 0, data, payload.length, 16);
		byte[] key = md5.digest(name.getBytes(StandardCharsets.UTF_8));
		int seed = (key[0] & 0xff) | (key[1] & 0xff) << 8 | (key[2] & 0xff) << 16 | (key[3] & 0xff) << 24;
		for (int i = 0; i < data.length; i += 4) {
			seed = (seed ^ seed >>> 30) * 1812433253 + (i >>> 2);
			for (int b = 0; b < 4 && i + b < data.length; b++)
				data[i + b] ^= seed >> (8 * b);
		}
		return data;
	}
}
