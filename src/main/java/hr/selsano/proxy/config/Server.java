/*
 * Holds the settings of one entry in the servers list: the port and context path the proxy listens
 * on, the upstream URL, an optional TLS protocol, extra headers, and its own logging and client
 * certificate. Each field starts at its default, which a key absent from the file keeps, as
 * ConfigurationTest checks.
 */
package hr.selsano.proxy.config;

import java.util.HashMap;
import java.util.Map;

public class Server {
  private Integer port = 8080;
  private String url;
  private String path = "/";
  private String sslProtocol;
  /**
   * There is no setter, and getHeaders returns this same map, so entries are added to it in place.
   */
  private Map<String, String> headers = new HashMap<String, String>();
  private Logging logging = new Logging();
  private ClientCert clientCert = new ClientCert();

  public Integer getPort() { return port; }

  public void setPort(Integer port) { this.port = port; }

  public String getUrl() { return url; }

  public void setUrl(String url) { this.url = url; }

  public String getPath() { return path; }

  public void setPath(String path) { this.path = path; }

  public String getSslProtocol() { return sslProtocol; }

  public void setSslProtocol(String sslProtocol) { this.sslProtocol = sslProtocol; }

  public Map<String, String> getHeaders() { return headers; }

  public Logging getLogging() { return logging; }

  public void setLogging(Logging logging) { this.logging = logging; }

  public ClientCert getClientCert() { return clientCert; }

  public void setClientCert(ClientCert clientCert) { this.clientCert = clientCert; }
}
