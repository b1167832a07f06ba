// Stand-in for the remote proxy lookup that the plug-ins ask at login: on 127.0.0.1 it answers
// /test/?ip=<address> with "Y" for an address it was started with and "N" for any other. A run
// reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ProxyLookup {

	public static HttpServer start(int port, final Collection<String> flagged) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/test/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				byte[] answer = (query != null && flagged.contains(query.replaceFirst("^ip=", "")) ? "Y" : "N").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream body = exchange.getResponseBody()) {
					body.write(answer);
				}
			}
		});
		server.start();
		return server;
	}

	/** Arguments: the port, then the addresses to flag. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
		System.out.println("proxy lookup on 127.0.0.1:" + server.getAddress().getPort());
	}
}
