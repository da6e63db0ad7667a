package metadata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the metadata service that SerialActivity posts serial pages to, and for the serial
 * sites themselves, on this machine. POST /GET_SERIAL parses the posted page into the service's
 * JSON; any other path is a file of the sample site folder, served as it is with no charset.
 */
public class MetadataService {
	
	private final HttpServer server;
	private final File site;
	
	public MetadataService(File site) throws IOException {
		this.site = site;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	/** The site's root; the service is at address() + "GET_SERIAL". */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	public void stop() {
		server.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		int status = 200;
		if (path.equals("/GET_SERIAL") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = new HashMap<String, String>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
			JSONObject serial = parse(String.valueOf(form.get("url")), String.valueOf(form.get("page")));
			if (serial == null) {
				status = 422;
				answer = "No serial on this page".getBytes("UTF-8");
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				answer = serial.toString().getBytes("UTF-8");
			}
		} else {
			File file = new File(site, path);
			if (path.contains("..") || !file.isFile()) {
				status = 404;
				answer = new byte[0];
			} else {
				String type = URLConnection.guessContentTypeFromName(file.getName());
				exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
				answer = Files.readAllBytes(file.toPath());
			}
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(answer);
		}
	}
	
	/** The JSON for the serial page at url, or null when the page has no title or no playlist. */
	static JSONObject parse(String url, String page) throws IOException {
		String title = first("<title>(.*?)</title>", page);
		String playlist = first("\\bpl=([^&\"'\\s]+)", page);
		if (title == null || playlist == null) return null;
		String logo = first("<img[^>]*\\ssrc=[\"']([^\"']*)[\"']", page);
		String text = first("<meta\\s+name=[\"']description[\"']\\s+content=[\"']([^\"']*)[\"']", page);
		JSONArray otherInfo = new JSONArray();
		Matcher info = Pattern.compile("<dt>(.*?)</dt>\\s*<dd>(.*?)</dd>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
		while (info.find()) {
			otherInfo.put(new JSONArray().put(info.group(1).trim()).put(info.group(2).trim()));
		}
		try {
			return new JSONObject()
					.put("logo", logo == null ? "" : new URL(new URL(url), logo).toString())
					.put("title", title)
					.put("text", text == null ? "" : text)
					.put("other_info", otherInfo)
					.put("type", url.contains("kinogo.net") ? 2 : url.contains("serialu.net") ? 1 : 0)
					.put("playlist", new URL(new URL(url), playlist).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
	
	private static String first(String regex, String page) {
		Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
		return matcher.find() ? matcher.group(1).trim() : null;
	}
}
