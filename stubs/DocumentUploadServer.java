// Stand-in for the document upload service that CategoryController posts to; that server can't be
// had here. It serves POST /v1/document/upload, stores the multipart part "file" under
// uploads/<path query value>/<file name> in its working folder and answers with what it stored.
// Start: java stubs/DocumentUploadServer.java [port]   (port 3032 by default, on localhost)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentUploadServer {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern FILE_PART = Pattern.compile("\\bname=\"file\".*?filename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3032;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/v1/document/upload", DocumentUploadServer::upload);
		server.start();
		System.out.println("Document upload stand-in on http://localhost:" + port + "/v1/document/upload");
	}

	private static void upload(HttpExchange exchange) throws IOException {
		int status = 405;
		String answer = "POST only";
		if ("POST".equals(exchange.getRequestMethod())) {
			status = 400;
			answer = "no file part";
			Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
			// ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String part : boundary.find() ? body.split(Pattern.quote("--" + boundary.group(1))) : new String[0]) {
				int headersEnd = part.indexOf("\r\n\r\n");
				Matcher fileName = FILE_PART.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
				if (fileName.find()) {
					byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
					Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
					Path stored = Paths.get("uploads", query.getOrDefault("path", ""), Paths.get(fileName.group(1)).getFileName().toString());
					Files.createDirectories(stored.getParent());
					Files.write(stored, content);
					status = 200;
					answer = "stored " + stored + " (" + content.length + " bytes) as " + query.get("documentName");
					break;
				}
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> values = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

}
