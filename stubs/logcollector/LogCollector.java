// Stand-in for the remote log collector that Logger posts to (LOGGER_URL, header x-api-key), a
// server that can't be had here: a JDK HTTP server on 127.0.0.1 that records each body sent with
// the right key and answers 200, and refuses a wrong key with 403.
package logcollector;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogCollector implements AutoCloseable {
  public final List<String> bodies = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public LogCollector(String apiKey) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      boolean allowed = apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"));
      if (allowed) {
        bodies.add(body);
      }
      byte[] reply = (allowed ? "{\"received\":true}" : "{\"message\":\"Forbidden\"}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(allowed ? 200 : 403, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/logs";
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
