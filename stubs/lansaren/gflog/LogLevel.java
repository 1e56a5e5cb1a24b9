// Stand-in for the gflog logging library, which is not served here: the levels the framework uses,
// each handed on to its java.util.logging level.
package lansaren.gflog;

import java.util.logging.Level;

public enum LogLevel {
    DEBUG(Level.FINE),
    ERROR(Level.SEVERE),
    FATAL(Level.SEVERE);

    final Level level;

    LogLevel (Level level) {
        this.level = level;
    }
}
