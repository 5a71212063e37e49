/*
 * Checks the service entry point and a failed start. windowsService start must serve until a stop
 * call ends it, and main must return, not hang, when its port is already taken.
 */
package hr.selsano.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import stubs.Upstream;

public class ServiceTest extends ProxyTestSupport {
    private static String conf(int port, int upstreamPort) throws Exception {
        // There is no path key, so the single server takes the default "/" and forwards every
        // path.
        return writeConf("service.conf", "servers = [ { port = %d, url = \"http://127.0.0.1:%d\" } ]".formatted(port, upstreamPort));
    }

    @Test
    public void windowsServiceServesUntilStopped() throws Exception {
        int port = freePort();
        int upstreamPort = freePort();
        Upstream.start(new String[] {"" + upstreamPort});
        // Set before starting because the start call is given no file name.
        Proxy.DEFAULT_CONF_FNAME = conf(port, upstreamPort);
        Thread service = startThread(() -> Proxy.windowsService(new String[] {"start"}), port);
        assertTrue(send("http://localhost:" + port + "/rest?q=1", null).body().startsWith("GET /rest?q=1\n"));
        Proxy.windowsService(new String[] {"stop"});
        service.join(10000);
        assertFalse(service.isAlive());
    }

    @Test
    public void portInUseFailsTheStartAndMainReturns() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            // This test holds the port open, so the proxy cannot bind it; upstream port 1 is never
            // contacted.
            Thread main = new Thread(runMain(conf(busy.getLocalPort(), 1)));
            main.start();
            main.join(20000);
            assertFalse(main.isAlive());
        }
    }
}
