/*
 * Stand-in for the card issuer's HTTP API, which both SDKs call and which cannot be had here.
 * A MockWebServer on localhost with a Dispatcher that answers the SDKs' calls from the in-memory
 * IssuerState a test or run fills in. Point the SDKs at it with the system property
 * IssuerApiServer.BASE_URL_PROPERTY (start() sets it).
 */
package com.evvemex.stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class IssuerApiServer extends Dispatcher {

    /** The setting both SDKs read for their base URL. */
    public static final String BASE_URL_PROPERTY = "evvemex.api.baseUrl";

    /** The routes of one area of the API; answers null for a call it does not serve. */
    interface Routes {
        MockResponse serve(Call call) throws Exception;
    }

    public final IssuerState state = new IssuerState();
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").create();
    private final MockWebServer server = new MockWebServer();
    private final List<Routes> routes = Arrays.asList(new AccountRoutes(state), new OffersRoutes(state),
            new PinRoutes(state), new DipRoutes(state), new WalletRoutes(state));

    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(0);
        String url = server.url("/").toString();
        System.setProperty(BASE_URL_PROPERTY, url);
        return url;
    }

    public void stop() throws IOException {
        System.clearProperty(BASE_URL_PROPERTY);
        server.shutdown();
    }

    /** The next request the server received, waiting for it at most a few seconds. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!state.subscriptionKey.equals(request.getHeader("EML-API-Key"))) {
            return error(401, "Access denied due to invalid subscription key");
        }
        Call call = new Call(request, state);
        try {
            for (Routes area : routes) {
                MockResponse response = area.serve(call);
                if (response != null) {
                    return response;
                }
            }
            return error(404, "Resource not found");
        } catch (IssuerError e) {
            return e.response;
        } catch (Exception e) {
            return error(500, e.toString());
        }
    }

    static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }

    /** An error reply in the service's error body format. */
    static MockResponse error(int status, String message) {
        return error(status, message, null);
    }

    static MockResponse error(int status, String message, String failureCode) {
        JsonObject body = new JsonObject();
        body.addProperty("ExceptionType", status == 401 ? "Unauthorized" : "ServiceException");
        body.add("Failures", GSON.toJsonTree(failureCode == null ? Arrays.asList()
                : Arrays.asList(new Failure(failureCode, message))));
        body.addProperty("InnerMessage", "");
        if (message != null) {
            body.addProperty("Message", message);
        }
        body.addProperty("StatusCode", status);
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    private static class Failure {
        final String Code;
        final String Message;

        Failure(String code, String message) {
            Code = code;
            Message = message;
        }
    }

    /** Thrown by a route to answer with an error reply. */
    static class IssuerError extends RuntimeException {
        final MockResponse response;

        IssuerError(int status, String message) {
            this(status, message, null);
        }

        IssuerError(int status, String message, String failureCode) {
            super(message);
            this.response = error(status, message, failureCode);
        }
    }

    /** One request, with what the routes read from it. */
    static class Call {
        final RecordedRequest request;
        final String method;
        final String path;
        final HttpUrl url;
        final String body;
        private final IssuerState state;

        Call(RecordedRequest request, IssuerState state) {
            this.request = request;
            this.method = request.getMethod();
            this.url = request.getRequestUrl();
            this.path = url.encodedPath();
            this.body = request.getBody().readUtf8();
            this.state = state;
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        <T> T body(Class<T> type) {
            return GSON.fromJson(body, type);
        }

        String query(String name) {
            return url.queryParameter(name);
        }

        /** The signed-in user's token; a call without a known one is refused with 401. */
        String user() {
            String authorization = request.getHeader("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7) : null;
            if (token == null || !state.userTokens.contains(token)) {
                throw new IssuerError(401, "Authorization has been denied for this request.");
            }
            return token;
        }

        /** The account named by the cid / eaid / p query values; 404 when there is none. */
        IssuerState.Account account() {
            user();
            IssuerState.Account account = state.accounts.get(query("eaid"));
            if (account == null || !account.companyId.equals(query("cid"))
                    || !account.processor.equals(query("p"))) {
                throw new IssuerError(404, "Account not found");
            }
            return account;
        }

        /** A date query value in the API's format. */
        Date date(String name) throws ParseException {
            String value = query(name);
            if (value == null) {
                return null;
            }
            String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
            for (String pattern : patterns) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    return format.parse(value);
                } catch (ParseException ignored) {
                    // next pattern
                }
            }
            throw new ParseException(value, 0);
        }
    }
}
