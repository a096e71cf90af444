package com.ellerel.dicom.config;

/**
 * Network timeouts in milliseconds passed to the local connection. Nothing in the station sets
 * them, so each is 0: no limit, and for the retrieve timeout the connection's default.
 */
public class TimeoutConfig {

    public int getConnectTimeout() {
        return 0;
    }

    public int getRequestTimeout() {
        return 0;
    }

    public int getAcceptTimeout() {
        return 0;
    }

    public int getReleaseTimeout() {
        return 0;
    }

    public int getSendTimeout() {
        return 0;
    }

    public int getStoreTimeout() {
        return 0;
    }

    public int getResponseTimeout() {
        return 0;
    }

    public int getRetrieveTimeout() {
        return 0;
    }

    public boolean isRetrieveTimeoutTotal() {
        return false;
    }

    public int getIdleTimeout() {
        return 0;
    }

    @Override
    public String toString() {
        return "timeouts=none";
    }
}
