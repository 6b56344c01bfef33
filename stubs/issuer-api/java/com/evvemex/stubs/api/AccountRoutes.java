/*
 * Account, device and card-status calls: devices, summary, details, activation, deactivation and the Pays transaction history of the card issuer's API stand-in (see IssuerApiServer).
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;

import okhttp3.mockwebserver.MockResponse;

class AccountRoutes implements IssuerApiServer.Routes {
    private final IssuerState state;

    AccountRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        return null;
    }
}
