// Stand-in for the theme server behind Themes.URL, which is not had here: serves the files under
// stubs/themes over HTTP on 127.0.0.1, writing its own address in place of {server} in XML files.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ThemeServer {
    private static String base;

    /** Starts the server once and points the themes.url property at its index; returns its address. */
    public static synchronized String start() throws IOException {
        if (base == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", exchange -> {
                File file = new File("stubs/themes", exchange.getRequestURI().getPath());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                if (body != null && file.getName().endsWith(".xml")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("{server}", base)
                            .getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            System.setProperty("themes.url", base + "/NorleTixApp.xml");
        }
        return base;
    }
}
