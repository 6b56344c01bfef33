/*
 * Card-not-present details call of the card issuer's API stand-in (see IssuerApiServer).
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;

class DipRoutes implements IssuerApiServer.Routes {
    private final IssuerState state;

    DipRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        if (!call.is("GET", "/v2/account/dip")) {
            return null;
        }
        IssuerState.Account account = call.account();
        String key = call.request.getHeader("EML-Application-Key");
        if (key != null) {
            checkApplication(call, state.applicationKeys.get(key));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("cardNumber", account.cardNumber);
        reply.addProperty("expiry", account.expiry);
        reply.addProperty("securityCode", account.securityCode);
        return IssuerApiServer.json(reply);
    }

    /** The signature must be the hex HMAC-SHA256 of application id + nonce under the key's secret. */
    private static void checkApplication(Call call, String secret) throws Exception {
        if (secret == null) {
            throw new IssuerApiServer.IssuerError(403, "Unknown application key");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String message = call.request.getHeader("EML-Application-Id") + call.request.getHeader("EML-Nonce");
        String expected = HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equalsIgnoreCase(call.request.getHeader("EML-Signature"))) {
            throw new IssuerApiServer.IssuerError(403, "Invalid application signature");
        }
    }
}
