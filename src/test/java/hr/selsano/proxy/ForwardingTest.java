/*
 * Checks plain HTTP forwarding through one proxy run that serves five servers entries on two
 * ports, all aimed at the echo server in stubs.Upstream. The echo body starts with the request
 * line it received, then lists the headers and body. The proxy starts once for the class, and its
 * console output is captured while it starts so the duplicate-path message can be checked later.
 */
package hr.selsano.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Upstream;

public class ForwardingTest extends ProxyTestSupport {
    private static int port, otherPort, upstreamPort;
    private static String printed;

    @BeforeClass
    public static void start() throws Exception {
        port = freePort();
        otherPort = freePort();
        upstreamPort = freePort();
        Upstream.start(new String[] {"" + upstreamPort});
        String conf = writeConf("forwarding.conf", """
                servers = [
                  { port = %1$d, path = "/a", url = "http://127.0.0.1:%3$d", headers { host = preserve, X-Proxy-Key = k1 } }
                  { port = %1$d, path = "/b/", url = "http://127.0.0.1:%3$d", headers { host = change } }
                  { port = %1$d, path = "/a/*", url = "http://127.0.0.1:1" }
                  { port = %2$d, path = "/x", url = "http://127.0.0.1:%3$d", headers { host = off } }
                  { port = %2$d, path = "/a", url = "http://127.0.0.1:%3$d/other" }
                ]""".formatted(port, otherPort, upstreamPort));
        // System.out is swapped only until the port answers and is restored in finally, so a
        // failed start still gives the console back; the duplicate message is expected within that
        // window.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            startProxy(conf, port);
        } finally {
            System.setOut(console);
        }
        printed = out.toString();
    }

    @AfterClass
    public static void stop() throws Exception {
        stopProxy();
    }

    /**
     * Fails the calling test unless the proxy answered 200, then returns the echoed text.
     */
    private static String body(int proxyPort, String path) throws Exception {
        HttpResponse<String> response = send("http://localhost:" + proxyPort + path, null);
        assertEquals(200, response.statusCode());
        return response.body();
    }

    @Test
    public void getAndPostReachUpstreamWithPathAndQuery() throws Exception {
        // The context path is stripped before forwarding: /a/rest?q=1 arrives upstream as
        // /rest?q=1 with its query intact.
        assertTrue(body(port, "/a/rest?q=1").startsWith("GET /rest?q=1\n"));
        String echoed = send("http://localhost:" + port + "/a/rest?q=2", "hello").body();
        // The echo ends with a blank line followed by the request body, so a forwarded POST body
        // shows up as the tail "\n\nhello".
        assertTrue(echoed, echoed.startsWith("POST /rest?q=2\n") && echoed.endsWith("\n\nhello"));
    }

    @Test
    public void pathsShareAPortAndALaterDuplicateIsSkipped() throws Exception {
        // A path given with a trailing slash maps the same way: /b/x reaches the upstream as /x.
        assertTrue(body(port, "/b/x").startsWith("GET /x\n"));
        assertTrue(printed, printed.contains("Duplicate context path. proxy on \":" + port + "/a\" for \"http://127.0.0.1:1\""));
        // the same path on another port is no duplicate
        assertTrue(body(otherPort, "/a/y").startsWith("GET /other/y\n"));
    }

    @Test
    public void hostHeaderIsPreservedChangedOrTheUpstreams() throws Exception {
        // With host = preserve the upstream sees the Host the client sent (localhost:port), with
        // change it sees Proxy.getLocalHost() with the proxy port, and with off it sees the
        // upstream's own host and port.
        assertTrue(body(port, "/a/").contains("\nHost: localhost:" + port + "\n"));
        assertTrue(body(port, "/b/").contains("\nHost: " + Proxy.getLocalHost() + ":" + port + "\n"));
        assertTrue(body(otherPort, "/x/").contains("\nHost: 127.0.0.1:" + upstreamPort + "\n"));
    }

    @Test
    public void configuredHeaderReachesUpstream() throws Exception {
        // The name arrives as X-proxy-key because the JDK HTTP server stores header names with the
        // first letter upper case and the rest lower case.
        assertTrue(body(port, "/a/").contains("\nX-proxy-key: k1\n"));
    }

    @Test
    public void secureIsRemovedFromCookies() throws Exception {
        HttpResponse<String> response = send("http://localhost:" + port + "/a/", null);
        // The echo server sets "session=42; Path=/; Secure; HttpOnly"; the proxy drops "; Secure"
        // and keeps the rest in order.
        assertEquals("session=42; Path=/; HttpOnly", response.headers().firstValue("Set-Cookie").get());
    }
}
