/*
 * Card-not-present details call of the card issuer's API stand-in (see IssuerApiServer).
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;

import okhttp3.mockwebserver.MockResponse;

class DipRoutes implements IssuerApiServer.Routes {
    private final IssuerState state;

    DipRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        return null;
    }
}
