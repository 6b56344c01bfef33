/*
 * Merchant-offer calls of the card issuer's API stand-in (see IssuerApiServer): nearby stores,
 * external provider tokens and the card's transaction history.
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

class OffersRoutes implements IssuerApiServer.Routes {
    private static final double EARTH_RADIUS_METRES = 6371000;
    private final IssuerState state;

    OffersRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        if (call.is("POST", "/map/v1/store/nearby")) {
            return IssuerApiServer.json(storesNearby(call.body(NearbyRequest.class)));
        }
        if (call.is("POST", "/v2/account/token/external")) {
            call.user();
            String provider = call.body(JsonObject.class).get("external_auth_token_type").getAsString();
            String token = UUID.randomUUID().toString();
            state.issuedExternalTokens.add(token);
            JsonObject reply = new JsonObject();
            reply.addProperty("external_auth_token", token);
            reply.addProperty("external_auth_token_type", provider);
            reply.addProperty("access_url", state.providerAccessUrls.get(provider));
            return IssuerApiServer.json(reply);
        }
        if (call.is("GET", "/v2/transaction/history")) {
            IssuerState.Account account = call.account();
            boolean discount = Boolean.parseBoolean(call.query("includeDiscount"));
            List<IssuerState.Transaction> found = inDates(account, call.date("startDate"), call.date("endDate"), false);
            return IssuerApiServer.json(page(account, found, Integer.parseInt(call.query("offset")),
                    Integer.parseInt(call.query("limit")), discount));
        }
        return null;
    }

    private List<IssuerState.Store> storesNearby(NearbyRequest request) {
        List<IssuerState.Store> found = new ArrayList<>();
        for (IssuerState.Store store : state.stores) {
            if (request.benefitTypes.contains(store.benefitType)
                    && distance(request.latitude, request.longitude, store.latitude, store.longitude) <= request.radiusInMeters) {
                found.add(store);
            }
        }
        return found;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    /** The account's transactions inside the dates (either may be open), newest first. */
    static List<IssuerState.Transaction> inDates(IssuerState.Account account, Date from, Date to, boolean settledOnly) {
        List<IssuerState.Transaction> found = new ArrayList<>();
        for (IssuerState.Transaction t : account.transactions) {
            if ((from == null || !t.date.before(from)) && (to == null || !t.date.after(to))
                    && !(settledOnly && t.pending)) {
                found.add(t);
            }
        }
        found.sort((a, b) -> b.date.compareTo(a.date));
        return found;
    }

    /** One page of transactions in the reply format of the history calls. */
    static JsonObject page(IssuerState.Account account, List<IssuerState.Transaction> found, int offset, int limit,
                           boolean discount) {
        JsonArray transactions = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            IssuerState.Transaction t = found.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("id", t.id);
            item.add("date", IssuerApiServer.GSON.toJsonTree(t.date));
            item.addProperty("description", t.description);
            item.add("baseAmount", amount(t.amount));
            if (discount) {
                item.add("discountAmount", amount(t.discount));
            }
            item.addProperty("mccCode", t.mccCode);
            transactions.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("transactions", transactions);
        reply.addProperty("resultCount", transactions.size());
        reply.addProperty("resultOffset", offset);
        reply.addProperty("totalCount", found.size());
        reply.addProperty("externalAccountId", account.externalAccountId);
        return reply;
    }

    /** An amount in the API's currency format. */
    static JsonObject amount(double value) {
        JsonObject amount = new JsonObject();
        amount.addProperty("amount", value);
        amount.addProperty("code", "AUD");
        return amount;
    }

    private static class NearbyRequest {
        double latitude;
        double longitude;
        int radiusInMeters;
        List<String> benefitTypes;
    }
}
