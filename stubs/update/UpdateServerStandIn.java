/*
 * Stand-in for the update server that the agent's update check (UpdateChecker) asks for news.
 * No registry serves it. It answers from what it receives: the first line is the last non-empty "...-version"
 * parameter the client sent (the agent sends its own version last, so the client is up to date),
 * then the message marker and a message naming the path asked and the number of parameters sent.
 *
 * Run: java UpdateServerStandIn.java
 * Prints "port <port>" (127.0.0.1 only), then one line per request: "GET <path>?<query>".
 * Agent side: -Drebel.update_url=http://127.0.0.1:<port>/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UpdateServerStandIn {

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", UpdateServerStandIn::answer);
    server.start();
    System.out.println("port " + server.getAddress().getPort());
    System.out.flush();
  }

  static void answer(HttpExchange exchange) throws java.io.IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
    System.out.flush();

    String version = "unknown";
    int count = 0;
    if (query != null) {
      for (String pair : query.split("&")) {
        count++;
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        if (name.endsWith("-version") && value.length() > 0)
          version = value;
      }
    }
    byte[] body = (version + "\n###JR_MSG_MARKER###Update server got " + count + " parameters for " + path)
        .getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}
