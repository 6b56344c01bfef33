/*
 * Wallet calls of the card issuer's API stand-in (see IssuerApiServer): the wallet token of a
 * card and the account's wallet references.
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

/**
 * Serves a token GET for the google or samsung wallet (list indices 1 and 2) by minting a random
 * token prefixed with that name and recording it on the account; the references GET then lists
 * each recorded token with that index as provider and the name-based UUID from reference.
 */
class WalletRoutes implements IssuerApiServer.Routes {
    private static final Pattern TOKEN_PATH = Pattern.compile("/v2/wallet/([a-z]+)/token");
    /** Provider ids of the references, by wallet name. */
    private static final List<String> WALLETS = Arrays.asList("", "google", "samsung");
    private final IssuerState state;

    WalletRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        Matcher token = TOKEN_PATH.matcher(call.path);
        if (call.method.equals("GET") && token.matches() && WALLETS.indexOf(token.group(1)) > 0) {
            IssuerState.Account account = call.account();
            String value = token.group(1) + "-" + UUID.randomUUID();
            account.walletTokens.computeIfAbsent(token.group(1), k -> new ArrayList<>()).add(value);
            JsonObject client = account.holder.deepCopy();
            client.addProperty("firstName", account.holderFirstName);
            client.addProperty("lastName", account.holderLastName);
            JsonObject reply = new JsonObject();
            reply.addProperty("token", value);
            reply.addProperty("panLastFour", account.cardNumber.substring(account.cardNumber.length() - 4));
            reply.addProperty("externalAccountId", account.externalAccountId);
            reply.add("client", client);
            return IssuerApiServer.json(reply);
        }
        if (call.is("GET", "/v2/wallet/references")) {
            IssuerState.Account account = call.account();
            JsonArray references = new JsonArray();
            for (Map.Entry<String, List<String>> tokens : account.walletTokens.entrySet()) {
                for (String value : tokens.getValue()) {
                    JsonObject reference = new JsonObject();
                    reference.addProperty("provider", WALLETS.indexOf(tokens.getKey()));
                    reference.addProperty("reference", reference(value));
                    references.add(reference);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("enabledWallets", IssuerApiServer.GSON.toJsonTree(account.enabledWallets));
            reply.add("tokens", references);
            return IssuerApiServer.json(reply);
        }
        return null;
    }

    /** The reference the wallets give a token they were handed (a name-based UUID of it). */
    static String reference(String token) {
        return UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
