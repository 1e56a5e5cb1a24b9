/*
 * Callback receiving an exchange status change with its timestamp and message.
 */
package lansaren.qsrv.hf.spi.data;

import lansaren.timebase.api.messages.service.ExchangeStatus;

public interface ExchangeStatusListener {
    
    void            exchangeStatusChanged (long timestamp, ExchangeStatus status, CharSequence message);

}
