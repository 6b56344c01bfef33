/*
 * Wallet calls: the wallet token of a card and the account's wallet references of the card issuer's API stand-in (see IssuerApiServer).
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;

import okhttp3.mockwebserver.MockResponse;

class WalletRoutes implements IssuerApiServer.Routes {
    private final IssuerState state;

    WalletRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        return null;
    }
}
