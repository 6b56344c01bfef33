package com.evvemex.sdk.common.emlapi;

/**
 * Settings of the HTTP client that talks to the API.
 */
public interface EmlApiConfig {

    String getDateFormat();

    long getConnectTimeoutMillis();

    long getReadTimeoutMillis();

    String getBaseUrl(int environment);

    int getApiVersion();
}
