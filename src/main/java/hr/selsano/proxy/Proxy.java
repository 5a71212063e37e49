/*
 * Runs a Jetty-based forwarding proxy driven by a configuration file: loadAndStart reads the
 * configuration, registers a shutdown hook, builds and starts one Jetty server through startProxy,
 * then polls a running flag until told to stop. startProxy turns each configured server entry into
 * a servlet context that is bound by virtual host to a connector for its port, and hands target
 * URL, headers and certificate settings to SSLProxyServlet as init parameters. stopProxy stops the
 * server, clears the flag and notifies any thread waiting on the instance. Both main and
 * windowsService go through one static instance, so a later stop call reaches the server an
 * earlier start built.
 */
package hr.selsano.proxy;

import hr.selsano.proxy.config.Configuration;
import hr.selsano.proxy.config.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.eclipse.jetty.proxy.ConnectHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.RolloverFileOutputStream;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;

public class Proxy {
    private Server httpServer = null;
    private List<Server> servers = new ArrayList<Server>();
    private Configuration configuration;
    private final String version = "1.3.1";
    /**
     * The single shared instance; a windowsService stop call acts on the server that an earlier
     * start call created through it.
     */
    private static Proxy proxy = new Proxy();
    public static String DEFAULT_CONF_FNAME = "proxy.conf";
    /**
     * Volatile because stopProxy clears it from the shutdown hook or a service thread while the
     * loop in loadAndStart keeps reading it.
     */
    private volatile boolean running = true;
    public String getVersion(){ return version;}

    /**
     * Service entry point: no argument or "start" loads the default configuration and blocks in
     * loadAndStart until stopped; any other first argument stops the running instance. Exceptions
     * from starting are only printed.
     */
    public static void windowsService(String[] args) {
        String cmd = "start";
        if (args.length > 0) {
            cmd = args[0];
        }

        if ("start".equals(cmd)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss.S ");
                String strDate = formatter.format (new Date ());
                System.out.println(strDate + " Pokretanje I3Fiskal servisa");
                proxy.loadAndStart(DEFAULT_CONF_FNAME);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            proxy.stopProxy();
        }
    }

    private void setRunning(boolean running) { this.running = running; }
    private boolean getRunning() { return running;}

    /**
     * Builds the server from the loaded configuration, so it must run after loadConfig; returns
     * false only when Jetty fails to start.
     */
    private boolean startProxy() throws ServletException {
        PrintStream serverLogStream = null;
        StdErrLog logger = new StdErrLog();
        try {
            // The yyyy_mm_dd token in the name is replaced by the current date, output is
            // appended, and history sets how many days of old files are kept; if opening fails the
            // logger keeps writing to its default stream.
            serverLogStream = new PrintStream(
                    new RolloverFileOutputStream(
                            "proxy-yyyy_mm_dd.log",
                            true,
                            configuration.getLogging().getHistory())
                    );
            logger.setStdErrStream(serverLogStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Installed globally before the server is created so that Jetty components log through it
        // at the configured level.
        Log.setLog(logger);
        logger.setLevel(Logging.getLogLevel(configuration.getLogging().getLevel()));
        httpServer = new Server();
        httpServer.addBean(Log.getLog());
        HandlerCollection collection = new HandlerCollection();

        // One server with a connector per configured port; contexts on the same port share it
        System.out.println("Starting: ");
        for (hr.selsano.proxy.config.Server serverConfig: configuration.getServers()) {
            String srcContextPath = serverConfig.getPath();
            //strip a trailing "/*" or "/" to get a canonical context path
            if (srcContextPath.endsWith("/*")) {
                srcContextPath = srcContextPath.substring(0, srcContextPath.length() - 2);
            } else {
                if (srcContextPath.length() > 1 && srcContextPath.endsWith("/")) {
                    srcContextPath = srcContextPath.substring(0, srcContextPath.length() - 1);
                }
            }
            //Check if connection already exists on port otherwise create new connection
            if (!connectorExist(httpServer, serverConfig.getPort())) {
                // The name "Proxy8080" for port 8080 pairs with the virtual host "@Proxy8080" set
                // on each context, which is how Jetty routes a context only to requests arriving
                // on that port.
                ServerConnector proxyConnector = new ServerConnector(httpServer);
                proxyConnector.setReuseAddress(true);
                proxyConnector.setPort(serverConfig.getPort());
                proxyConnector.setName("Proxy" + serverConfig.getPort().toString());
                httpServer.addConnector(proxyConnector);
            } else {
                // check if duplicate context-path, to prevent erroneous config
                boolean bDuplicateContext = false;
                // Only reached for a port already seen, so the handlers checked are contexts added
                // for earlier entries; paths compare ignoring case and must be on the same port to
                // count as duplicates.
                for (Handler handler: collection.getHandlers()) {
                    if (handler instanceof ServletContextHandler) {
                        String contextPath = ((ServletContextHandler) handler).getContextPath();
                        if (contextPath.equalsIgnoreCase(srcContextPath)
                                && Arrays.asList(((ServletContextHandler) handler).getVirtualHosts()).contains("@Proxy" + serverConfig.getPort())) {
                            System.out.println("!!! Duplicate context path. proxy on \":" + serverConfig.getPort() + srcContextPath + "\" for \"" + serverConfig.getUrl() + "\" won't be started !!!");
                            Log.getLog().warn("Duplicate context path \"{}\" on port {}, proxy for \"{}\" won't be started", contextPath, serverConfig.getPort(), serverConfig.getUrl());
                            bDuplicateContext = true;
                            break;
                        }
                    }
                }
                if (bDuplicateContext) {
                    // The duplicate entry is skipped entirely: no context or servlet parameters
                    // are created for it.
                    continue;
                }
            }

            System.out.println("proxy on \":" + serverConfig.getPort() + srcContextPath + "\" for \"" + serverConfig.getUrl() + "\"");
            ConnectHandler connectHandler = new ConnectHandler();
            // The holder names the servlet class; Jetty creates the servlet at start and gives it
            // the init parameters set below, so they must all be set before httpServer.start.
            ServletHolder proxyServlet = new ServletHolder(SSLProxyServlet.class);
            // The constructor receives the raw configured path, which setContextPath then replaces
            // with the canonical one.
            final ServletContextHandler context = new ServletContextHandler(connectHandler, serverConfig.getPath(), ServletContextHandler.SESSIONS);
            context.setContextPath(srcContextPath);
            context.addServlet(proxyServlet, "/*");
            context.setVirtualHosts(new String[] {"@Proxy" + serverConfig.getPort().toString() });             // bind the context to the connector named "Proxy<port>"
            collection.addHandler(context);

            // Configured headers are handed to the servlet as init params:
            //  - "host" selects "preserveHost" or "hostHeader" (local host name, plus port unless 80 or 443)
            //  - any other header is passed on with the "#HEADER#" prefix
            for (Map.Entry<String, String> header: serverConfig.getHeaders().entrySet()) {
                // Example: "true", "on" or "preserve" sets preserveHost=true; "change" on port
                // 8080 sets hostHeader to "<hostname>:8080", on 443 just the host name; any other
                // value, or none, sets preserveHost=false.
                if (header.getKey().equalsIgnoreCase("host")) {
                    String strHost = header.getValue();
                    if (null == strHost) {
                        strHost = "false";
                    }
                    if (strHost.equalsIgnoreCase("preserve") || strHost.equalsIgnoreCase("on") || strHost.equalsIgnoreCase("true")) {
                        proxyServlet.setInitParameter("preserveHost", "true");
                    } else {
                        if (strHost.equalsIgnoreCase("change")) {
                            if ((serverConfig.getPort() != 80) && (serverConfig.getPort() != 443)) {
                                proxyServlet.setInitParameter("hostHeader", getLocalHost() + ":" + serverConfig.getPort().toString());
                            } else {
                                proxyServlet.setInitParameter("hostHeader", getLocalHost());
                            }
                        } else {
                            proxyServlet.setInitParameter("preserveHost", "false");
                        }
                    }
                } else {
                    // pass the configured header on to the proxied host
                    proxyServlet.setInitParameter("#HEADER#" + header.getKey(), header.getValue());
                }
            }
            // The servlet receives the canonical path and port so it can relate incoming request
            // paths to the target URL in proxyTo.
            proxyServlet.setInitParameter("contextPath", srcContextPath);
            proxyServlet.setInitParameter("servletPort", serverConfig.getPort().toString());
            proxyServlet.setInitParameter("traceLevel", serverConfig.getLogging().getLevel());
            proxyServlet.setInitParameter("traceHistory", serverConfig.getLogging().getHistory().toString());
            proxyServlet.setInitParameter("proxyTo", serverConfig.getUrl());

            // Optional settings are only added when present, so the servlet sees them as absent
            // rather than as a null value.
            if (null != serverConfig.getClientCert().getFile()) {
                proxyServlet.setInitParameter("clientCertFile", serverConfig.getClientCert().getFile());
            }
            if (null != serverConfig.getClientCert().getPassword()) {
                proxyServlet.setInitParameter("clientCertPassword", serverConfig.getClientCert().getPassword());
            }
            if (null != serverConfig.getSslProtocol()) {
                proxyServlet.setInitParameter("sslProtocol", serverConfig.getSslProtocol());
            }
        }
        try {
            // All contexts live in one collection on one server; start opens every connector added
            // above.
            httpServer.setHandler(collection);
            httpServer.start();
            System.out.println("Proxy service has been started");
        } catch (Exception e) {
            System.out.println("Error at starting server, error:" + e.getMessage());
            Log.getLog().warn("Error at starting server", e);
            // On failure loadAndStart calls stopProxy to stop whatever threads the partial start
            // left running.
            return false;
        }
        return true;
    }

    // Stops the HTTP server
    private void stopProxy() {
        // Can run more than once, for example at the end of the loop and again from the shutdown
        // hook; the null check only covers a server that was never built.
        System.out.println("Shutting down...");
        try {
            if (null != httpServer) {
                httpServer.stop();
            }
            System.out.println("Proxy server has been stopped");
        } catch (Exception e) {
            e.printStackTrace();
            Log.getLog().warn("Error at stopping server", e);
        }
        setRunning(false);
        // notify needs the instance monitor held, hence the synchronized block; it wakes any
        // thread waiting on this instance.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Blocks the calling thread until "quit" is typed, the thread is interrupted, or stopProxy
     * clears the running flag.
     */
    private void loadAndStart(String confFileName) throws IOException, ServletException {
        System.out.println("Examplesoft(c) Proxy " + getVersion());
        // Reset because an earlier stopProxy may have left the flag false. This is done before the
        // start, so a stop that arrives while the server is starting is not lost.
        setRunning(true);
        BufferedReader stdin = null;
        // Console input for "quit" is only read when the class was not loaded from a jar, such as
        // when run from a class directory.
        if (!Proxy.class.getResource("Proxy.class").getProtocol().equalsIgnoreCase("jar")) {
            stdin = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("Enter \"quit\" to stop...");
        }
        loadConfig(confFileName);
        // The hook stops the server when the JVM exits, for example on Ctrl+C or a service stop
        // signal, even if the polling loop never ends on its own.
        Runtime.getRuntime().addShutdownHook(new Thread() {
                                                 @Override
                                                 public void run() {
                                                     stopProxy();
                                                 }
                                             }
        );
        if (!startProxy()) {
            // Stops the threads that the failed start left running, so the process can end.
            stopProxy();
            return;
        }
        loop:
        while (getRunning()) {
            try {
                // Sleeping 100 ms per round polls the flag and console about ten times a second;
                // checking ready() first keeps readLine from blocking the loop.
                Thread.sleep(100);
                if (null != stdin && stdin.ready()) {
                    if (stdin.readLine().compareToIgnoreCase("quit") == 0) {
                        break loop;
                    }
                }

            }
            catch (InterruptedException ie) {
                break loop;
            }
        }
        stopProxy();
    }

    /**
     * Only ServerConnector instances are compared; returns true at the first connector on the
     * given port.
     */
    private boolean connectorExist(Server server, int port) {
        for(Connector connector: server.getConnectors()){
            if(connector instanceof ServerConnector){
                if(((ServerConnector)connector).getPort() == port){
                    return true;
                }
            }
        }
       return false;
    }

    private void loadConfig(String fileName) throws IOException {
        this.configuration = Configuration.load(fileName);
    }

    /**
     * Falls back to "localhost" when the local host name cannot be resolved.
     */
    public static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException x) {
            return "localhost";
        }
  	}

    /**
     * Prints two strings with "; *(?i)secure" removed, e.g. ".appId=1234;Path/; Secure; test "
     * becomes ".appId=1234;Path/; test ", then runs the proxy with the first argument as
     * configuration file, or proxy.conf if none.
     */
    public static void main(String[] args) throws Exception {
        String headerValue = ".appId=1234;Path/; Secure; test ";
        headerValue = headerValue.replaceAll("; *(?i)secure", "");
        System.out.println(headerValue);

        headerValue = ".appId=1234;Path/;secure; test ";
        headerValue = headerValue.replaceAll("; *(?i)secure", "");
        System.out.println(headerValue);

        if (args.length > 0) {
            proxy.loadAndStart(args[0]);
        } else {
            proxy.loadAndStart(DEFAULT_CONF_FNAME);
        }
    }
}
