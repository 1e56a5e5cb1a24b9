package lansaren.util.lang;

import java.io.Closeable;
import java.io.IOException;

public class Util {
    /**
     * True when the running JVM is a 32-bit one.
     */
    public static final boolean IS32BIT = "32".equals(System.getProperty("sun.arch.data.model"));

    /**
     * Makes an instance through the public no-argument constructor; a reflective failure comes out
     * unchecked.
     */
    public static <T> T newInstanceNoX (Class<T> cls) {
        try {
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Closes quietly, so that a caller's finally block does not throw over its own exception.
     */
    public static void close (Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                // ignored: closing is best effort
            }
        }
    }
}
