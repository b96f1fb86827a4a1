// Replacement for the vendor's servers (monitor.vendor.example and the other host names the app calls), for runs and tests.
// JDK only. Accounts, cameras, clips and devices live in memory, seeded from stubs/server/vendor-data.txt; every answer is computed from the request and that state.
package com.garlarex.hm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VendorServer {

	/** One endpoint: its answer is the body sent back: bytes as they are, a String as text, anything else as JSON. */
	public interface Endpoint {
		Object answer(Request request) throws IOException;
	}

	/** A request's form or query parameters and its Basic-auth account. */
	public static class Request {
		public final Map<String, String> params = new HashMap<String, String>();
		public final String path;
		public final String body;
		public String user;
		public String password;
		public Account account;

		Request(String path, String body) {
			this.path = path;
			this.body = body;
		}

		public String param(String name) {
			return params.get(name);
		}
	}

	/** An account's fields, with its cameras, clips and authorised devices. */
	public static class Account {
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final List<Map<String, String>> cameras = new ArrayList<Map<String, String>>();
		public final List<Map<String, String>> clips = new ArrayList<Map<String, String>>();
		public final List<Map<String, String>> devices = new ArrayList<Map<String, String>>();

		public Map<String, String> camera(String mac) {
			for (Map<String, String> camera : cameras)
				if (camera.get("mac").equals(mac))
					return camera;
			return null;
		}

		public Map<String, String> clip(String id) {
			for (Map<String, String> clip : clips)
				if (clip.get("id").equals(id))
					return clip;
			return null;
		}
	}

	public static final File DATA = new File("stubs/server/vendor-data.txt");
	private static VendorServer instance;

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Every request received, in order: path and parameters. */
	public final List<Request> requests = new ArrayList<Request>();
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private HttpServer server;

	/** Starts the server on port 80 of the address the vendor's host name has here (stubs/hosts), once. */
	public static synchronized VendorServer start() throws IOException {
		if (instance == null) {
			VendorServer vendor = new VendorServer();
			vendor.reset();
			AccountEndpoints.register(vendor);
			CameraEndpoints.register(vendor);
			VideoEndpoints.register(vendor);
			ArchiveEndpoints.register(vendor);
			GeoEndpoints.register(vendor);
			PushEndpoints.register(vendor);
			ShareEndpoints.register(vendor);
			vendor.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("monitor.vendor.example"), 80), 16);
			vendor.server.createContext("/", vendor::handle);
			vendor.server.start();
			instance = vendor;
		}
		return instance;
	}

	/** Seeds the state again from the data file: lines of kind, account name, then tab-separated field=value. */
	public synchronized void reset() throws IOException {
		accounts.clear();
		requests.clear();
		for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] cells = line.split("\t");
			Map<String, String> record = new LinkedHashMap<String, String>();
			for (int i = 2; i < cells.length; i++) {
				int eq = cells[i].indexOf('=');
				record.put(cells[i].substring(0, eq), cells[i].substring(eq + 1));
			}
			if (cells[0].equals("account")) {
				Account account = new Account();
				account.fields.putAll(record);
				accounts.put(cells[1], account);
			} else {
				Account account = accounts.get(cells[1]);
				(cells[0].equals("camera") ? account.cameras : cells[0].equals("clip") ? account.clips : account.devices).add(record);
			}
		}
	}

	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	public Account account(String name) {
		return accounts.get(name);
	}

	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (this) {
			for (Request request : requests)
				if (request.path.equals(path))
					found.add(request);
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Request request = new Request(exchange.getRequestURI().getPath(), body);
		parse(exchange.getRequestURI().getRawQuery(), request.params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parse(body, request.params);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			request.user = pair.substring(0, pair.indexOf(':'));
			request.password = pair.substring(pair.indexOf(':') + 1);
			Account account = accounts.get(request.user);
			if (account != null && account.fields.get("password").equals(request.password))
				request.account = account;
		}
		Object answer;
		int code = 200;
		synchronized (this) {
			requests.add(request);
			Endpoint endpoint = endpoints.get(request.path);
			if (endpoint == null) {
				code = 404;
				answer = "";
			} else {
				answer = endpoint.answer(request);
			}
		}
		byte[] out = answer instanceof byte[] ? (byte[]) answer : (answer instanceof String ? (String) answer : json(answer)).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void parse(String query, Map<String, String> params) throws IOException {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Writes maps, lists, numbers and booleans as JSON; anything else as a JSON string. */
	public static String json(Object value) {
		StringBuilder out = new StringBuilder();
		if (value instanceof Map) {
			out.append('{');
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (out.length() > 1)
					out.append(',');
				out.append(json(String.valueOf(entry.getKey()))).append(':').append(json(entry.getValue()));
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			for (Object item : (Collection<?>) value) {
				if (out.length() > 1)
					out.append(',');
				out.append(json(item));
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean || value == null) {
			out.append(value);
		} else {
			out.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					out.append('\\').append(c);
				else if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
			out.append('"');
		}
		return out.toString();
	}

	/** A JSON object from alternating keys and values. */
	public static Map<String, Object> object(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
