// Stand-in for the update server https://updates.example, which can't be had here: a small HTTPS
// file server on 127.0.0.1:443 that serves the files of one folder at their paths
// (/releases/stable.json, /releases/NAME.apk) and answers 404 for a missing file. Its key and
// certificate come from the keystore that javax.net.ssl.keyStore names (made during the build).
package example.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
  private final HttpsServer server;

  public UpdateServer(Path folder) throws Exception {
    final Path root = folder.toAbsolutePath().normalize();
    final char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
    final KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType"));
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
      keys.load(input, password);
    }
    final KeyManagerFactory factory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    final SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", exchange -> serve(root, exchange));
    server.start();
  }

  private static void serve(Path root, HttpExchange exchange) throws java.io.IOException {
    try {
      final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      final byte[] body = Files.readAllBytes(file);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
    } finally {
      exchange.close();
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
