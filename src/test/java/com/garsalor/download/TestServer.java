/*
 * Serves one fixed body over HTTP on a free local port, with three kinds of path: /ranged/ answers
 * Range requests with 206, /plain/ always sends the whole body with 200, and /slow/ honours Range
 * but trickles the bytes out. Any other path gets 404. Every Range header received on /ranged/ and
 * /slow/ is kept in ranges, so a test can tell how a download was split. Handler threads come from
 * a cached pool, so part requests are served at the same time.
 */
package com.garsalor.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 for the tests. /ranged/ and /slow/ honour Range, /plain/ ignores
 * it; /slow/ sends 1 KB every 100 ms; any other path is 404. Every path serves the same BODY.
 */
class TestServer implements HttpHandler {

    /**
     * 102407 bytes, not a multiple of 1024, so the last /slow/ write is 7 bytes.
     */
    static final byte[] BODY = new byte[100 * 1024 + 7];
    /**
     * Filled by handler threads under its own lock, in the order requests arrive.
     */
    final List<String> ranges = new ArrayList<String>();
    private HttpServer server;

    static {
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(BODY);
    }

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Without a Range header, the whole body goes out with 200.
        int from = 0, to = BODY.length - 1, code = 200;
        if (!path.startsWith("/ranged/") && !path.startsWith("/slow/") && !path.startsWith("/plain/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (!path.startsWith("/plain/")) {
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range != null) {
                synchronized (ranges) {
                    ranges.add(range);
                }
                // "bytes=0-0" gives from 0 and to 0, a single byte; with an open end such as
                // "bytes=100000-", to stays at the last byte, 102406.
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                if (bounds.length > 1)
                    to = Math.min(to, Integer.parseInt(bounds[1]));
                code = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BODY.length);
            }
        }
        // The length counts both inclusive ends, e.g. 0 to 1023 is 1024 bytes.
        exchange.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            int step = path.startsWith("/slow/") ? 1024 : BODY.length;
            // On /slow/ a 2048-byte range goes out as two 1024-byte writes, each followed by a 100
            // ms pause; on other paths the whole range goes out in one write.
            for (int i = from; i <= to; i += step) {
                out.write(BODY, i, Math.min(step, to + 1 - i));
                out.flush();
                if (step == 1024)
                    Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client stopped reading: a pause, or the probe's one byte.
        }
        exchange.close();
    }
}
