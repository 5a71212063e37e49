package hr.selsano.proxy.config;

public class Logging {
  /**
   * history is the number of days of rolled log files kept.
   */
  private Integer history = 7;
  private String level = "warn";

  public Integer getHistory() { return history; }

  public void setHistory(Integer history) { this.history = history; }

  public String getLevel() { return level; }

  public void setLevel(String level) { this.level = level; }

  // Maps a level name to the numeric level used by StdErrLog
  public static int getLogLevel(String level) {
    switch (level.toUpperCase()) {
      case "DEBUG":
        return 1;
      case "INFO":
        return 2;
      case "WARN":
        return 3;
      case "OFF":
        return 10;
      default:
        return 0;
    }
  }
}
