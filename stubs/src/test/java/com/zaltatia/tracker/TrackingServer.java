// Stand-in for the tracking server: HTTPS on 127.0.0.1:443 with the build's keystore. It records
// each request under /TrackClickInstall/ and answers OK when sig is
// md5(partnerid + appname + uniqueid + last six digits of actiontime + actiontype), else INVALID_SIG.
package com.zaltatia.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {
    public static class Request {
        public final String endpoint;
        public final Map<String, String> params;
        public final String answer;

        Request(String endpoint, Map<String, String> params, String answer) {
            this.endpoint = endpoint;
            this.params = params;
            this.answer = answer;
        }

        public String toString() { return endpoint + " " + params.get("actiontype") + " -> " + answer + " " + params; }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    public TrackingServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        // The first provider's TLS: once Robolectric has installed Conscrypt (before each test), the
        // JDK's own TLS fails beside it.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/TrackClickInstall/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String time = params.getOrDefault("actiontime", "");
        String signed = params.get("partnerid") + params.get("appname") + params.get("uniqueid")
                + time.substring(Math.max(0, time.length() - 6)) + params.get("actiontype");
        String answer = md5(signed).equals(params.get("sig")) ? "OK" : "INVALID_SIG";
        requests.add(new Request(exchange.getRequestURI().getPath().substring("/TrackClickInstall/".length()), params, answer));
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() { server.stop(0); }
}
