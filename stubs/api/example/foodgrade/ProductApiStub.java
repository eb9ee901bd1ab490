/*
 * Stand-in for the product API (http://api.nutriscan.example), a server that can't be had here:
 * a small HTTP server on 127.0.0.1. GET /v0/products/<barcode> answers 200 with the file
 * <barcode>.json of the given folder (stubs/products), 404 when there is no such file.
 */
package example.foodgrade;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ProductApiStub {
    private static final String PATH = "/v0/products/";

    private final HttpServer server;

    /** Starts serving the files of products on the port, 0 for a free one. */
    public ProductApiStub(Path products, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            Path file = products.resolve(exchange.getRequestURI().getPath().substring(PATH.length()) + ".json");
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The base URL that WebClient reads from the foodgrade.api property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}
