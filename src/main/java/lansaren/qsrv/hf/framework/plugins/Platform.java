/*
 * Enumerates target runtimes; isSupported accepts ALL, ALL_JAVA or the Java value chosen by
 * Util.IS32BIT, and isDotNet accepts any .NET value.
 */
package lansaren.qsrv.hf.framework.plugins;

import lansaren.util.lang.Util;

public enum Platform {
    JAVA32, JAVA64, ALL_JAVA, NET32, NET64, ALL_NET, ALL;

    public static boolean isSupported (Platform p) {
        return (p == ALL || p == ALL_JAVA || p == (Util.IS32BIT ? JAVA32 : JAVA64));
    }

    public static boolean isDotNet (Platform p) {
        return (p == ALL_NET || p == NET64 || p == NET32);
    }
}
