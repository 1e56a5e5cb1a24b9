// Stand-in for the gflog logging library, which is not served here: gives a Log over the
// java.util.logging Logger of the same name.
package lansaren.gflog;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog (String name) {
        return new Log(Logger.getLogger(name));
    }
}
