/*
 * A JUnit rule that starts an HTTP server on a free loopback port before each test and stops it
 * after, answering each request on a pooled thread. Every request's headers go into requests, a
 * thread-safe list that tests can read. Bodies come from bytes(size); with hold, the handler sends
 * 2 MiB, releases holding, waits on release, then sends the rest, so a test can act mid-download.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The tests' HTTP server on the loopback address. The query sets code, type and size (of
 * bytes(size)); with hold, the body stops after 2 MiB, signals holding and waits for release.
 */
final class TestServer extends ExternalResource {
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    final Semaphore holding = new Semaphore(0);
    final Semaphore release = new Semaphore(0);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer http;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 means the
        // system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::answer);
        http.start();
    }

    @Override
    protected void after() {
        // stop(0) does not wait for open exchanges, and shutdownNow interrupts a handler blocked
        // in tryAcquire, which then ends in the catch below.
        http.stop(0);
        pool.shutdownNow();
    }

    String url(String file) throws IOException {
        return new URL("http", http.getAddress().getAddress().getHostAddress(), http.getAddress().getPort(), file).toString();
    }

    static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Values cycle 0 to 250, so bytes(300)[260] is 9; tests can compare received data with
            // bytes(size).
            bytes[i] = (byte) (i % 251);
        }
        return bytes;
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestHeaders());
        Properties query = new Properties();
        String raw = exchange.getRequestURI().getQuery();
        // Replacing & with newlines lets Properties read key=value pairs; a bare key such as hold
        // loads with an empty value, which containsKey still finds.
        query.load(new StringReader(raw == null ? "" : raw.replace('&', '\n')));
        int size = Integer.parseInt(query.getProperty("size", "1000"));
        // For size=3000000&hold, held is 2097152, and 902848 bytes wait for release.
        int held = query.containsKey("hold") ? 2 << 20 : size;
        exchange.getResponseHeaders().set("Content-Type", query.getProperty("type", "audio/mpeg"));
        // Content-Length is always the full size, even when held; with com.sun's HttpServer, size
        // 0 selects chunked encoding.
        exchange.sendResponseHeaders(Integer.parseInt(query.getProperty("code", "200")), size);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] body = bytes(size);
            out.write(body, 0, held);
            out.flush();
            if (held < size) {
                holding.release();
                // If release is not given within five seconds, the rest is sent anyway.
                release.tryAcquire(5, TimeUnit.SECONDS);
                out.write(body, held, size - held);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client hung up, or the server stopped
        }
    }
}
