/*
 * One-method listener through which a service pushes status strings to a screen.
 */
package callback;

/**
 * Receives the events of ProxyVPNService (EVENT_SUCCESS, EVENT_NOTCONNECTED, EVENT_ERROR, EVENT_LOG).
 */
public interface ServiceCallback {
    void onServiceEvent(String event);
}
