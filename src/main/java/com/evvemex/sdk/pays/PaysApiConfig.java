package com.evvemex.sdk.pays;

import com.evvemex.sdk.common.emlapi.EmlApiConfig;

import java.util.Locale;

/**
 * Environments: 0 production (the default), 1 pre-production, 2 beta. The JVM system property
 * evvemex.api.baseUrl, when set, replaces the host of every environment.
 */
class PaysApiConfig implements EmlApiConfig {

    static final String BASE_URL_PROPERTY = "evvemex.api.baseUrl";

    @Override
    public String getDateFormat() {
        return "yyyy-MM-dd'T'HH:mm:ssZ";
    }

    /**
     * Connect timeout is 3 s; read timeout is 60 s, the allowed wait between bytes of a response.
     */
    @Override
    public long getConnectTimeoutMillis() {
        return 3000L;
    }

    @Override
    public long getReadTimeoutMillis() {
        return 60000L;
    }

    @Override
    public String getBaseUrl(int environment) {
        final String override = System.getProperty(BASE_URL_PROPERTY);
        if (override != null) {
            return override;
        }

        final String host;
        switch (environment) {
            case 1:
                host = "eml-pre.azure-api.net";
                break;
            case 2:
                host = "eml-beta.azure-api.net";
                break;
            default:
                host = "eml.azure-api.net";
                break;
        }
        return String.format(Locale.US, "https://%s", host);
    }

    @Override
    public int getApiVersion() {
        return 2;
    }
}
