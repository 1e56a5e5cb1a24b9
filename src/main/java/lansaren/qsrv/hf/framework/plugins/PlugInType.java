/*
 * Kinds of plug-in; isData covers both current and legacy data connectors, isTrading only trading
 * connectors.
 */
package lansaren.qsrv.hf.framework.plugins;

public enum PlugInType {

    DATA_CONNECTOR,
    TRADING_CONNECTOR,
    LEGACY_DATA_CONNECTOR,
    TIMEBASE_ACCESS_CONTROLLER;

    public boolean isData () {
        return DATA_CONNECTOR == this || LEGACY_DATA_CONNECTOR == this;
    }

    public boolean isTrading () {
        return TRADING_CONNECTOR == this;
    }
}
