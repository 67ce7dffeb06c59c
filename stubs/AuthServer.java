// Stand-in for the real auth server, which is not part of this project; the README's run and the tests use it.
// java stubs/AuthServer.java PORT GRANT...   GRANT = token:appName:uriPrefix; listens on 127.0.0.1.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AuthServer {
	public static void main(final String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().equals("/api/auth/check.do")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String uri = query.getOrDefault("uri", "");
			boolean granted = false;
			for (int i = 1; i < args.length; i++) {
				String[] grant = args[i].split(":", 3);
				granted |= grant.length == 3 && grant[0].equals(query.get("token"))
						&& grant[1].equals(query.get("appName")) && uri.startsWith(grant[2]);
			}
			String msg = (granted ? "granted " : "refused ") + uri + " from " + query.get("ip");
			String json = "{\"code\":" + (granted ? 0 : 1) + ",\"msg\":\""
					+ msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
			byte[] body = json.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
