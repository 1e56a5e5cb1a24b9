/*
 * Checks the static predicates of Platform and PlugInType: that Java support follows this JVM's
 * bitness, that only the .NET platforms count as .NET, and how connector types split into data and
 * trading.
 */
package lansaren.qsrv.hf.framework.plugins;

import org.junit.Test;

import static org.junit.Assert.*;

public class PlatformAndTypeTest {
    @Test
    public void onlyAllJavaAndThisJvmsBitnessAreSupported () {
        // This is the same property check that Util.IS32BIT makes, so exactly one of JAVA32 and
        // JAVA64 should pass.
        boolean is32 = "32".equals(System.getProperty("sun.arch.data.model"));
        assertTrue(Platform.isSupported(Platform.ALL));
        assertTrue(Platform.isSupported(Platform.ALL_JAVA));
        assertEquals(is32, Platform.isSupported(Platform.JAVA32));
        assertEquals(!is32, Platform.isSupported(Platform.JAVA64));
        assertFalse(Platform.isSupported(Platform.ALL_NET));
    }

    @Test
    public void onlyTheNetPlatformsAreDotNet () {
        assertTrue(Platform.isDotNet(Platform.NET32));
        assertTrue(Platform.isDotNet(Platform.ALL_NET));
        assertFalse(Platform.isDotNet(Platform.ALL));
    }

    @Test
    public void legacyDataConnectorsCountAsDataAndOnlyTradingConnectorsAsTrading () {
        // Legacy data connectors still count as data.
        assertTrue(PlugInType.LEGACY_DATA_CONNECTOR.isData());
        assertFalse(PlugInType.TRADING_CONNECTOR.isData());
        assertTrue(PlugInType.TRADING_CONNECTOR.isTrading());
        assertFalse(PlugInType.DATA_CONNECTOR.isTrading());
    }
}
