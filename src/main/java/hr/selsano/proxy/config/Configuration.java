/*
 * Reads a HOCON file with Typesafe Config into plain objects: global logging settings and a list
 * of server entries, each with port, target URL, path, SSL protocol, headers, its own logging and
 * a client certificate. Every key is optional, and a missing key leaves the default of the newly
 * created object in place.
 */
package hr.selsano.proxy.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Configuration {
    private List<Server> servers = new ArrayList<Server>();
    private Logging logging = new Logging();

    public static Configuration load(){
        return load("proxy.conf");
    }

    public static Configuration load(String fileName) {
        Config hCfg = ConfigFactory.parseFile(new File(fileName));
        Configuration conf = new Configuration();

        if (hCfg.hasPath("logging.history"))
            conf.logging.setHistory(hCfg.getInt("logging.history"));
        if (hCfg.hasPath("logging.level"))
            conf.logging.setLevel(hCfg.getString("logging.level"));
        if (hCfg.hasPath("servers")) {
            for (Config serverCfg : hCfg.getConfigList("servers")) {
                Server server = new Server();
                // The entry is added before its fields are read, so an object with none of the
                // known keys still becomes a server with default values.
                conf.servers.add(server);

                if (serverCfg.hasPath("port"))
                    server.setPort(serverCfg.getInt("port"));
                if (serverCfg.hasPath("url"))
                    server.setUrl(serverCfg.getString("url"));
                if (serverCfg.hasPath("path"))
                    server.setPath(serverCfg.getString("path"));
                if (serverCfg.hasPath("sslProtocol"))
                    server.setSslProtocol(serverCfg.getString("sslProtocol"));
                if (serverCfg.hasPath("headers")) {
                    for (Map.Entry<String, ConfigValue> header : serverCfg.getConfig("headers").entrySet()) {
                        // Values are stored as rendered text rather than read with getString, so
                        // numbers and booleans in the headers block are accepted as header values
                        // too.
                        server.getHeaders().put(header.getKey(), header.getValue().render(ConfigRenderOptions.defaults().setJson(false)));
                    }
                }
                if (serverCfg.hasPath("logging")) {
                    // A logging block gives the server a fresh Logging object, so keys it omits
                    // fall back to the Logging defaults of 7 and "warn", not to the global logging
                    // values.
                    Logging logging = new Logging();
                    server.setLogging(logging);
                    if (serverCfg.hasPath("logging.history"))
                        logging.setHistory(serverCfg.getInt("logging.history"));
                    if (serverCfg.hasPath("logging.level"))
                        logging.setLevel(serverCfg.getString("logging.level"));
                }
                if (serverCfg.hasPath("client-cert")) {
                    // Only the keys present inside client-cert are set on the new object; the rest
                    // keep ClientCert's own defaults.
                    ClientCert clientCert = new ClientCert();
                    server.setClientCert(clientCert);
                    if (serverCfg.hasPath("client-cert.file"))
                        clientCert.setFile(serverCfg.getString("client-cert.file"));
                    if (serverCfg.hasPath("client-cert.password"))
                        clientCert.setPassword(serverCfg.getString("client-cert.password"));
                }

            }
        }

        return conf;
    }

    public List<Server> getServers(){ return servers; }

    public void setServers(List<Server> servers) { this.servers = servers; }

    public Logging getLogging() { return logging; }

    public void setLogging(Logging logging) { this.logging = logging; }
}
