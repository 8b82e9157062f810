// Stand-in for the payments backend at api.payments.example, which can't be had here: a JDK HttpServer
// on loopback that answers the app's https addresses inside this JVM.
package com.zalvemex.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentsBackend {

    private static PaymentsBackend current;

    private final HttpServer server;

    private final String publicKey;

    /** Pending payments by id: {sku, checkout token}. */
    private final Map<String, String[]> pending = new ConcurrentHashMap<>();

    final Set<String> paid = ConcurrentHashMap.newKeySet();

    /** The paths asked for, in order. */
    final List<String> paths = new CopyOnWriteArrayList<>();

    final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private PaymentsBackend() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");

        generator.initialize(2048);

        publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        server.createContext("/api/v1/config/myket-billing", exchange -> {
            paths.add(exchange.getRequestURI().getPath());

            reply(exchange, 200, "{\"data\":{\"public_key\":\"" + publicKey + "\"}}");
        });

        server.createContext("/api/v1/myket/verify", this::verify);

        server.start();
    }

    static synchronized PaymentsBackend start() throws Exception {
        // A JVM takes one factory: it sends https to whichever stand-in started last.
        if (current == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", current.server.getAddress().getPort(), url.getFile()).openConnection();
                }
            } : null);
        }

        current = new PaymentsBackend();

        return current;
    }

    void stop() {
        server.stop(0);
    }

    void register(String paymentId, String sku, String checkoutToken) {
        // The start may pass no id; the app rejects such a payment before it asks.
        pending.put(String.valueOf(paymentId), new String[] {sku, checkoutToken});
    }

    private void verify(HttpExchange exchange) throws IOException {
        paths.add(exchange.getRequestURI().getPath());

        int status;

        try {
            final JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

            received.add(body);

            final String paymentId = body.optString("payment_id");

            final String[] payment = pending.get(paymentId);

            if (payment == null) {
                status = 404;
            } else if (!body.optString("checkout_token").equals(payment[1])) {
                status = 403;
            } else if (!body.optString("product_id").equals(payment[0]) || body.optString("purchase_token").trim().isEmpty()) {
                status = 422;
            } else {
                paid.add(paymentId);
                status = 200;
            }
        } catch (JSONException exception) {
            status = 400;
        }

        reply(exchange, status, "{\"status\":" + status + "}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json");

        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
