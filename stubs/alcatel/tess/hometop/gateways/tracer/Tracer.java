// Stand-in for the gateway tracer, handed on to java.util.logging.
package alcatel.tess.hometop.gateways.tracer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Tracer {

  private final Logger logger;

  public Tracer(String name) {
    this.logger = Logger.getLogger(name);
  }

  /**
   * Level 7 is debug; lower levels are warnings and errors.
   */
  public boolean isEnabled(int level) {
    return this.logger.isLoggable(level >= 7 ? Level.FINE : Level.WARNING);
  }

  public void logDebug(String message) {
    this.logger.fine(message);
  }

  public void logWarn(String message) {
    this.logger.warning(message);
  }
}
