package com.ellerel.dicom.config;

/**
 * Network timeouts in milliseconds passed to the local connection; 0 means no limit, and a
 * retrieve timeout of 0 keeps the connection's default.
 */
public class TimeoutConfig {

    private int connectTimeout;
    private int requestTimeout;
    private int acceptTimeout;
    private int releaseTimeout;
    private int sendTimeout;
    private int storeTimeout;
    private int responseTimeout;
    private int retrieveTimeout;
    private boolean retrieveTimeoutTotal;
    private int idlTimeout;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getAcceptTimeout() {
        return acceptTimeout;
    }

    public int getReleaseTimeout() {
        return releaseTimeout;
    }

    public int getSendTimeout() {
        return sendTimeout;
    }

    public int getStoreTimeout() {
        return storeTimeout;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public int getRetrieveTimeout() {
        return retrieveTimeout;
    }

    public boolean isRetrieveTimeoutTotal() {
        return retrieveTimeoutTotal;
    }

    public int getIdlTimeout() {
        return idlTimeout;
    }

    @Override
    public String toString() {
        return "connectTimeout=" + connectTimeout + ", requestTimeout=" + requestTimeout + ", acceptTimeout=" + acceptTimeout
                + ", releaseTimeout=" + releaseTimeout + ", sendTimeout=" + sendTimeout + ", storeTimeout=" + storeTimeout
                + ", responseTimeout=" + responseTimeout + ", retrieveTimeout=" + retrieveTimeout
                + ", retrieveTimeoutTotal=" + retrieveTimeoutTotal + ", idlTimeout=" + idlTimeout;
    }
}
