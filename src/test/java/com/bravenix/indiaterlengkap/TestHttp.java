package com.bravenix.indiaterlengkap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A small in-test HTTP server on localhost. */
final class TestHttp implements AutoCloseable {
    final HttpServer server;

    TestHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves {@code body} at {@code path} with the given status and content type. */
    TestHttp serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /**
     * Serves a 3 MiB audio body at {@code path} that holds back after its first MiB: it counts
     * down {@code sending}, then waits for {@code release} (5 s at most) before the rest.
     */
    TestHttp serveHeldBack(String path, CountDownLatch sending, CountDownLatch release) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                sending.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (InterruptedException | IOException e) {
                // the app hung up
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
