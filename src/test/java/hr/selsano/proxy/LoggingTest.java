/*
 * Checks the log files that one proxy run leaves in the working directory. It forwards one request
 * to each of two contexts and stops the proxy before any file is read. The date in the names is
 * today's, in yyyy_MM_dd form, matching what RolloverFileOutputStream puts in place of its
 * yyyy_mm_dd placeholder.
 */
package hr.selsano.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Upstream;

/** In a JVM of its own: Jetty's loggers keep the level of the first start. */
public class LoggingTest extends ProxyTestSupport {
    private static final String DATE = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
    private static int port;

    @BeforeClass
    public static void forwardTwoRequests() throws Exception {
        port = freePort();
        int upstreamPort = freePort();
        Upstream.start(new String[] {"" + upstreamPort});
        // Deleted first, so lines from an earlier run on the same day cannot decide the server-log
        // check.
        new File("proxy-" + DATE + ".log").delete();
        // The global level is info and /debug overrides it. /quiet has no logging block, so it
        // keeps the Logging default of warn rather than inheriting info.
        startProxy(writeConf("logging.conf", """
                logging { level = info }
                servers = [
                  { port = %1$d, path = "/debug", url = "http://127.0.0.1:%2$d", logging { level = debug } }
                  { port = %1$d, path = "/quiet", url = "http://127.0.0.1:%2$d" }
                ]""".formatted(port, upstreamPort)), port);
        send("http://localhost:" + port + "/debug/x", null);
        send("http://localhost:" + port + "/quiet/x", null);
        stopProxy();
    }

    private static String read(String fileName) throws Exception {
        return Files.readString(Path.of(fileName));
    }

    @Test
    public void eachServerTracesIntoItsOwnFileAtItsLevel() throws Exception {
        // Trace files are named trace-<port><path with / turned into _>-<date>.log. The debug
        // context logs Jetty's proxying message, and the warn-level context logs none of it.
        assertTrue(read("trace-" + port + "_debug-" + DATE + ".log").contains("proxying to upstream"));
        assertFalse(read("trace-" + port + "_quiet-" + DATE + ".log").contains("proxying"));
    }

    @Test
    public void serverLogIsWrittenAtTheConfiguredLevel() throws Exception {
        String log = read("proxy-" + DATE + ".log");
        // StdErrLog lines carry :INFO: or :DBUG: and the shortened logger name oejs.Server. The
        // absence of DBUG lines shows the server log kept the global level, not the /debug
        // context's level.
        assertTrue(log, log.contains(":INFO:oejs.Server:") && !log.contains(":DBUG:"));
    }
}
