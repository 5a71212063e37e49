/*
 * Stand-in for the upstream service that the proxy fronts, which cannot be had here.
 * It echoes each request back in the body (method, path with query, headers, body) and sets a
 * cookie with the Secure attribute. Given a PKCS12 key store (see make-keys.sh) it serves HTTPS,
 * requires a client certificate, and also echoes the TLS protocol and that certificate's subject.
 *
 *   java stubs/Upstream.java PORT [KEYSTORE PASSWORD]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class Upstream {
    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("Upstream listening on port " + args[0]);
    }

    public static HttpServer start(String[] args) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
        HttpServer server;
        if (args.length > 2) {
            char[] password = args[2].toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(args[1])) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                    ssl.setNeedClientAuth(true);
                    params.setSSLParameters(ssl);
                }
            });
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
            if (exchange instanceof HttpsExchange) {
                echo.append("TLS: ").append(((HttpsExchange) exchange).getSSLSession().getProtocol()).append(" client ")
                        .append(((HttpsExchange) exchange).getSSLSession().getPeerPrincipal()).append("\n");
            }
            exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> echo.append(name + ": " + v + "\n")));
            echo.append("\n").append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "session=42; Path=/; Secure; HttpOnly");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
