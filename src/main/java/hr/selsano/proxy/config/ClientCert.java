package hr.selsano.proxy.config;

public class ClientCert {
  /**
   * file is a PKCS12 key store; both fields stay null when not configured.
   */
  private String file;
  private String password;

  public String getFile() { return file; }

  public void setFile(String file) { this.file = file; }

  public String getPassword() { return password; }

  public void setPassword(String password) { this.password = password; }
}
