package hr.selsano.proxy;

import hr.selsano.proxy.config.Logging;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.RolloverFileOutputStream;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Forwards a context to its "proxyTo" URL. On top of Jetty's transparent proxy it sends the
 * configured "#HEADER#" parameters upstream, removes Secure from returned cookies, presents the
 * configured client certificate over HTTPS and writes its own rolling trace log.
 */
public class SSLProxyServlet extends ProxyServlet.Transparent {
    private static final String HEADER_PREFIX = "#HEADER#";

    // One trace file per port and context path, e.g. "trace-8080_api-2024_01_31.log" for "/api"
    @Override
    protected Logger createLogger() {
        StdErrLog logger = new StdErrLog(getClass().getName());
        try {
            String fileName = "trace-" + getInitParameter("servletPort")
                    + getInitParameter("contextPath").replace('/', '_') + "-yyyy_mm_dd.log";
            logger.setStdErrStream(new PrintStream(new RolloverFileOutputStream(
                    fileName, true, Integer.parseInt(getInitParameter("traceHistory")))));
        } catch (IOException e) {
            e.printStackTrace();
        }
        logger.setLevel(Logging.getLogLevel(getInitParameter("traceLevel")));
        return logger;
    }

    @Override
    protected HttpClient newHttpClient() {
        HttpClient client = super.newHttpClient();
        SslContextFactory ssl = client.getSslContextFactory();
        String clientCertFile = getInitParameter("clientCertFile");
        if (null != clientCertFile) {
            ssl.setKeyStoreType("PKCS12");
            ssl.setKeyStorePath(clientCertFile);
            ssl.setKeyStorePassword(getInitParameter("clientCertPassword"));
        }
        String sslProtocol = getInitParameter("sslProtocol");
        if (null != sslProtocol) {
            ssl.setProtocol(sslProtocol);
        }
        return client;
    }

    @Override
    protected void addProxyHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
        super.addProxyHeaders(clientRequest, proxyRequest);
        for (String name : Collections.list(getInitParameterNames())) {
            if (name.startsWith(HEADER_PREFIX)) {
                proxyRequest.getHeaders().put(name.substring(HEADER_PREFIX.length()), getInitParameter(name));
            }
        }
    }

    // A client talking plain HTTP to the proxy would never send back a cookie marked Secure
    @Override
    protected String filterServerResponseHeader(HttpServletRequest clientRequest, Response serverResponse, String headerName, String headerValue) {
        if ("Set-Cookie".equalsIgnoreCase(headerName)) {
            return headerValue.replaceAll("; *(?i)secure", "");
        }
        return headerValue;
    }
}
