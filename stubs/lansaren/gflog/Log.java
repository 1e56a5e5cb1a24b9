// Stand-in for the gflog logging library, which is not served here: the level check and the output
// are handed on to java.util.logging.
package lansaren.gflog;

import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log (Logger logger) {
        this.logger = logger;
    }

    public boolean isEnabled (LogLevel level) {
        return logger.isLoggable(level.level);
    }

    public Entry debug (String template) {
        return new Entry(LogLevel.DEBUG, template);
    }

    public Entry error (String template) {
        return new Entry(LogLevel.ERROR, template);
    }

    public Entry fatal (String template) {
        return new Entry(LogLevel.FATAL, template);
    }

    /**
     * One line to log: each with() fills the next %s, and the line is logged once every %s is
     * filled.
     */
    public class Entry {
        private final LogLevel level;
        private final StringBuilder text = new StringBuilder();
        private String rest;

        Entry (LogLevel level, String template) {
            this.level = level;
            this.rest = template;
        }

        public Entry with (Object value) {
            int i = rest.indexOf("%s");
            if (i >= 0) {
                text.append(rest, 0, i).append(value);
                rest = rest.substring(i + 2);
                if (!rest.contains("%s"))
                    logger.log(level.level, text.append(rest).toString());
            }
            return this;
        }
    }
}
