/*
 * PIN calls: initiate, check (phone number and OTP), verify OTP, set PIN, fetch PIN of the card issuer's API stand-in (see IssuerApiServer).
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;

import okhttp3.mockwebserver.MockResponse;

class PinRoutes implements IssuerApiServer.Routes {
    private final IssuerState state;

    PinRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        return null;
    }
}
