/*
 * Checks HTTPS towards the upstream. A script creates PKCS12 key stores under keys/, and the echo
 * server then serves HTTPS with keys/server.p12 and demands a client certificate. The proxy, still
 * reached over plain HTTP, gets three contexts that differ only in client certificate and TLS
 * protocol.
 */
package hr.selsano.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Upstream;

public class HttpsTest extends ProxyTestSupport {
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Needs bash on the path; a non-zero exit fails the whole class before any server starts.
        assertEquals(0, new ProcessBuilder("bash", "../stubs/make-keys.sh", "keys").inheritIO().start().waitFor());
        port = freePort();
        int upstreamPort = freePort();
        Upstream.start(new String[] {"" + upstreamPort, "keys/server.p12", "changeit"});
        startProxy(writeConf("https.conf", """
                servers = [
                  { port = %1$d, path = "/cert", url = "https://localhost:%2$d", client-cert { file = "keys/client.p12", password = changeit } }
                  { port = %1$d, path = "/tls12", url = "https://localhost:%2$d", sslProtocol = TLSv1.2, client-cert { file = "keys/client.p12", password = changeit } }
                  { port = %1$d, path = "/nocert", url = "https://localhost:%2$d" }
                ]""".formatted(port, upstreamPort)), port);
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProxy();
    }

    private static String body(String path) throws Exception {
        return send("http://localhost:" + port + path, null).body();
    }

    @Test
    public void upstreamSeesTheClientCertificate() throws Exception {
        String echoed = body("/cert/rest?q=1");
        assertTrue(echoed, echoed.startsWith("GET /rest?q=1\nTLS: ") && echoed.contains(" client CN=proxy-client\n"));
    }

    @Test
    public void withoutClientCertTheProxyAnswersBadGateway() throws Exception {
        // The upstream insists on a client certificate, so the handshake fails, and the proxy
        // answers 502 Bad Gateway.
        assertEquals(502, send("http://localhost:" + port + "/nocert/", null).statusCode());
    }

    @Test
    public void sslProtocolIsTheOneNegotiated() throws Exception {
        // Without sslProtocol this setup negotiates TLSv1.3, as the second assertion shows, so
        // seeing TLSv1.2 here proves the setting is applied.
        assertTrue(body("/tls12/").contains("\nTLS: TLSv1.2 client"));
        assertTrue(body("/cert/").contains("\nTLS: TLSv1.3 client"));
    }
}
