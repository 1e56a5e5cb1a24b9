// Stand-in for the lansaren.timebase.api exchange status, which is not served here: a plain enum of
// exchange states.
package lansaren.timebase.api.messages.service;

public enum ExchangeStatus {
    PRE_OPEN,
    OPEN,
    HALTED,
    CLOSED
}
