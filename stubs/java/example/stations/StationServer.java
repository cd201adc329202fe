package example.stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the station list server (https://stations.example): serves the files of a folder,
 * stubs/data, over HTTP on this machine. In .txt files the word STATION_SERVER becomes this
 * server's host and port, so the list's logo and stream addresses point here too.
 */
public final class StationServer {
    private final HttpServer server;
    private final String host;

    private StationServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host = server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".txt")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("STATION_SERVER", host)
                            .getBytes(StandardCharsets.UTF_8);
                }
                String type = URLConnection.guessContentTypeFromName(file.getName());
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public static StationServer start(File root) throws IOException {
        return new StationServer(root);
    }

    public String url(String path) {
        return "http://" + host + path;
    }

    public void stop() {
        server.stop(0);
    }
}
