/*
 * Checks Configuration.load on two small files written to the working directory. One sets every
 * key, including the nested blocks; the other sets only a url, so the defaults of Configuration,
 * Server, Logging and ClientCert show through.
 */
package hr.selsano.proxy.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

public class ConfigurationTest {
    private static Configuration load(String text) throws Exception {
        // createTempFile gives each call its own file name in the working directory.
        Path file = Files.createTempFile(Path.of("."), "test", ".conf");
        Files.writeString(file, text);
        return Configuration.load(file.toString());
    }

    @Test
    public void everyKeyIsRead() throws Exception {
        // The client-cert block fills Server.getClientCert(), and headers becomes a map whose keys
        // keep the case written in the file.
        Configuration conf = load("""
                logging { level = debug, history = 3 }
                servers = [ { port = 9001, path = "/api/*", url = "https://up:8443", sslProtocol = TLSv1.2,
                              headers { host = change, X-Key = k1 }, logging { level = info },
                              client-cert { file = "c.p12", password = pw } } ]""");
        assertEquals("debug", conf.getLogging().getLevel());
        assertEquals(3, (int) conf.getLogging().getHistory());
        Server server = conf.getServers().get(0);
        assertEquals(9001, (int) server.getPort());
        assertEquals("/api/*", server.getPath());
        assertEquals("https://up:8443", server.getUrl());
        assertEquals("TLSv1.2", server.getSslProtocol());
        // Map equality compares entries, so the HashMap matches Map.of whatever its iteration
        // order.
        assertEquals(Map.of("host", "change", "X-Key", "k1"), server.getHeaders());
        // a server's logging block starts from the Logging defaults, not from the global values
        assertEquals("info", server.getLogging().getLevel());
        // 7 is the history a fresh Logging starts with; the server block sets none, and the global
        // 3 is not inherited.
        assertEquals(7, (int) server.getLogging().getHistory());
        assertEquals("c.p12", server.getClientCert().getFile());
        assertEquals("pw", server.getClientCert().getPassword());
    }

    @Test
    public void missingKeysKeepTheDefaults() throws Exception {
        Configuration conf = load("servers = [ { url = \"http://up\" } ]");
        // With no top-level logging block, the global level is warn.
        assertEquals("warn", conf.getLogging().getLevel());
        Server server = conf.getServers().get(0);
        assertEquals(8080, (int) server.getPort());
        assertEquals("/", server.getPath());
        assertEquals(Map.of(), server.getHeaders());
        assertEquals("warn", server.getLogging().getLevel());
        // Without a client-cert block the ClientCert fields stay null.
        assertNull(server.getClientCert().getFile());
    }
}
