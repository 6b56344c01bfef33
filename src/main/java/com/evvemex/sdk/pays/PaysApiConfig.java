/*
 * Adapts the shared ApiConfig.Impl to the EmlApiConfig interface that the Pays client reads. The
 * date format and both timeouts pass straight through, the integer environment becomes an
 * Environment value, and the API version is fixed.
 */
package com.evvemex.sdk.pays;

import com.evvemex.merchantoffers.sdk.ApiConfig;
import com.evvemex.merchantoffers.sdk.Environment;
import com.evvemex.sdk.common.emlapi.EmlApiConfig;

/**
 * The Pays face of ApiConfig.Impl. Environments: 0 production (the default), 1 pre-production,
 * 2 beta.
 */
class PaysApiConfig implements EmlApiConfig {
    private final ApiConfig config = new ApiConfig.Impl();

    @Override
    public String getDateFormat() {
        return config.getDateFormat();
    }

    @Override
    public long getConnectTimeoutMillis() {
        return config.getConnectTimeoutMillis();
    }

    @Override
    public long getReadTimeoutMillis() {
        return config.getReadTimeoutMillis();
    }

    @Override
    public String getBaseUrl(int environment) {
        // Any number other than 1 or 2, such as 0 or 5, maps to Prod.
        return config.getBaseUrl(environment == 2 ? Environment.Beta
                : environment == 1 ? Environment.PreProd : Environment.Prod);
    }

    @Override
    public int getApiVersion() {
        return 2;
    }
}
