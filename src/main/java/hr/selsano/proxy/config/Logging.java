/*
 * Holds a log history count and level name, defaulting to 7 and "warn", and maps level names onto
 * StdErrLog level constants.
 */
package hr.selsano.proxy.config;

import org.eclipse.jetty.util.log.StdErrLog;

public class Logging {
  private Integer history = 7;
  private String level = "warn";

  public Integer getHistory() { return history; }

  public void setHistory(Integer history) { this.history = history; }

  public String getLevel() { return level; }

  public void setLevel(String level) { this.level = level; }

  // Maps a level name to the numeric level used by StdErrLog
  public static int getLogLevel(String level) {
    // Matching ignores case, so "Info" gives LEVEL_INFO; any unlisted name, such as "error", falls
    // through to LEVEL_ALL, which logs everything.
    switch (level.toUpperCase()) {
      case "DEBUG":
        return StdErrLog.LEVEL_DEBUG;
      case "INFO":
        return StdErrLog.LEVEL_INFO;
      case "WARN":
        return StdErrLog.LEVEL_WARN;
      case "OFF":
        return StdErrLog.LEVEL_OFF;
      default:
        return StdErrLog.LEVEL_ALL;
    }
  }
}
