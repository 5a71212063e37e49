/*
 * Helpers shared by the proxy tests. They pick free ports, write a configuration file into the
 * working directory, run Proxy.main on a thread until its port accepts connections, send requests,
 * and stop the proxy with windowsService stop. The proxy thread is kept in one static field, so a
 * test class runs one proxy at a time and stops it before starting another.
 */
package hr.selsano.proxy;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Runs the proxy in a thread of the test JVM, as its entry points do, and talks to it over loopback. */
abstract class ProxyTestSupport {
    /**
     * Fixed to HTTP/1.1 so that requests to http URLs go out without the HTTP/2 upgrade attempt
     * the JDK client makes by default.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static Thread proxyThread;

    static int freePort() throws IOException {
        // Binding port 0 lets the system pick an unused port, which is read back and released when
        // the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String writeConf(String fileName, String text) throws IOException {
        Files.writeString(Path.of(fileName), text);
        return fileName;
    }

    static Thread startThread(Runnable entry, int port) throws Exception {
        Thread thread = new Thread(entry);
        thread.start();
        // Polls up to 100 times with 100 ms pauses, about ten seconds in all, and returns on the
        // first connection that succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return thread;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("nothing listens on port " + port);
        return null;
    }

    static Runnable runMain(String confFileName) {
        return () -> {
            try {
                Proxy.main(new String[] {confFileName});
            } catch (Exception e) {
                // Checked exceptions are wrapped so the lambda fits Runnable; they end the proxy
                // thread and do not reach the test.
                throw new RuntimeException(e);
            }
        };
    }

    static void startProxy(String confFileName, int port) throws Exception {
        proxyThread = startThread(runMain(confFileName), port);
    }

    static void stopProxy() throws InterruptedException {
        Proxy.windowsService(new String[] {"stop"});
        // join returns after ten seconds even if the thread is still running.
        proxyThread.join(10000);
    }

    // A GET, or a POST when a body is given
    static HttpResponse<String> send(String url, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
