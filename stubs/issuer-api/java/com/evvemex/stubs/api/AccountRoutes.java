/*
 * Account, device and card-status calls of the card issuer's API stand-in (see IssuerApiServer):
 * devices, summary, details, activation, deactivation and the Pays transaction history.
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

class AccountRoutes implements IssuerApiServer.Routes {
    private static final int ACTIVE = 2;
    private final IssuerState state;

    AccountRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        if (call.is("POST", "/v2/device")) {
            String deviceId = call.body(JsonObject.class).get("deviceId").getAsString();
            state.devices.computeIfAbsent(call.user(), user -> new HashSet<>()).add(deviceId);
            return IssuerApiServer.json(true);
        }
        if (call.is("DELETE", "/v2/device")) {
            state.devices.remove(call.user());
            return IssuerApiServer.json(true);
        }
        if (call.is("GET", "/v2/account/summary")) {
            return IssuerApiServer.json(summary(call.account(), true));
        }
        if (call.is("GET", "/v2/account/details")) {
            return IssuerApiServer.json(details(call.account(), Boolean.parseBoolean(call.query("includeBalance"))));
        }
        if (call.is("PUT", "/v2/account/details")) {
            IssuerState.Account account = call.account();
            for (Map.Entry<String, JsonElement> part : call.body(JsonObject.class).entrySet()) {
                account.holder.add(part.getKey(), part.getValue());
            }
            return IssuerApiServer.json(details(account, false));
        }
        if (call.is("POST", "/v2/account/activate")) {
            IssuerState.Account account = call.account();
            JsonObject body = call.body(JsonObject.class);
            String code = body.has("activationCode") ? body.get("activationCode").getAsString() : null;
            if (account.activationCode != null && !account.activationCode.equals(code)) {
                throw new IssuerApiServer.IssuerError(400, "The activation code is not valid", "InvalidActivationCode");
            }
            account.status = ACTIVE;
            return IssuerApiServer.json(true);
        }
        if (call.is("POST", "/v2/account/activate/plastic")) {
            call.account().plasticEnabled = true;
            return IssuerApiServer.json(true);
        }
        if (call.is("POST", "/v2/account/deactivate")) {
            IssuerState.Account account = call.account();
            account.status = call.body(JsonObject.class).get("reason").getAsInt();
            return IssuerApiServer.json(true);
        }
        if (call.is("GET", "/v2/transaction/history") && call.query("type") != null) {
            // "simplified" leaves out authorisation requests; "all" has them when include is set.
            IssuerState.Account account = call.account();
            boolean settledOnly = "simplified".equals(call.query("type")) || !Boolean.parseBoolean(call.query("include"));
            return IssuerApiServer.json(OffersRoutes.page(account,
                    OffersRoutes.inDates(account, call.date("startDate"), call.date("endDate"), settledOnly),
                    Integer.parseInt(call.query("offset")), Integer.parseInt(call.query("limit")), false));
        }
        return null;
    }

    private static JsonObject summary(IssuerState.Account account, boolean withBalance) {
        JsonObject summary = new JsonObject();
        summary.addProperty("externalAccountId", account.externalAccountId);
        summary.addProperty("status", account.status);
        summary.addProperty("plasticEnabled", account.plasticEnabled);
        if (withBalance) {
            summary.add("balance", OffersRoutes.amount(account.balance));
        }
        return summary;
    }

    private static JsonObject details(IssuerState.Account account, boolean withBalance) {
        JsonObject details = summary(account, withBalance);
        for (Map.Entry<String, JsonElement> part : account.holder.entrySet()) {
            details.add(part.getKey(), part.getValue());
        }
        return details;
    }
}
