package com.android.zhengyirongyao;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Serves a folder over HTTP on 127.0.0.1, as a static web server serves stubs/update-server. */
final class StaticFileServer implements HttpHandler {
    /**
     * Synchronized because the handler adds entries on server threads while the test thread reads
     * the list.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so a value toggled by the test between syncs is seen by the handler threads.
     */
    volatile boolean honourRange;
    private final File root;
    private final HttpServer server;

    StaticFileServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        File file = new File(root, path);
        if (!file.isFile()) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        int start = 0;
        int code = 200;
        if (honourRange && range != null) {
            // Only the start offset is parsed; "bytes=8-" on a 20-byte file gives start 8,
            // Content-Range "bytes 8-19/20" and a 12-byte body.
            start = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            // A partial that already holds the whole file asks for a start at or past the end,
            // which is refused with 416.
            if (start >= bytes.length) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        // Without a honoured range, start stays 0, so the full file goes out with 200 even if a
        // Range header was sent.
        exchange.sendResponseHeaders(code, bytes.length - start);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes, start, bytes.length - start);
        }
    }
}
