/*
 * Stand-in mirror server: serves one folder with RemoteUpdate's protocol, on localhost.
 * Start: java stubs/mirror/MirrorServer.java folder port
 */
package mirror;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Iterator;
import com.sun.net.httpserver.*;

public class MirrorServer implements HttpHandler {
  Path root;

  MirrorServer(Path root) {
    this.root = root;
  }

  public static HttpServer start(Path root, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", new MirrorServer(root));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Path.of(args[0]), Integer.parseInt(args[1]));
  }

  public void handle(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring(1), method = exchange.getRequestMethod();
    Path path = root.resolve(name);
    byte[] body = new byte[0];
    int code = 200;
    try {
      if (name.isEmpty()) {
        StringBuilder list = new StringBuilder();
        for (Iterator<Path> i = Files.walk(root).iterator(); i.hasNext();) {
          Path file = i.next();
          if (Files.isRegularFile(file))
            list.append(root.relativize(file).toString().replace(File.separatorChar, '/') + "\t" + Files.size(file)
                + "\t" + Files.getLastModifiedTime(file).toMillis() + "\n");
        }
        body = list.toString().getBytes(StandardCharsets.UTF_8);
      } else if (method.equals("GET"))
        body = Files.readAllBytes(path);
      else if (method.equals("PUT")) {
        Files.createDirectories(path.getParent());
        Files.copy(exchange.getRequestBody(), path, StandardCopyOption.REPLACE_EXISTING);
        path.toFile().setLastModified(Long.parseLong(exchange.getRequestHeaders().getFirst("X-Date")));
      } else
        Files.delete(path);
    } catch (IOException e) {
      code = 404;
    }
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
