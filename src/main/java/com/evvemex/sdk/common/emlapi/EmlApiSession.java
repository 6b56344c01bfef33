package com.evvemex.sdk.common.emlapi;

/**
 * The user's session with the API: the authentication token.
 */
public interface EmlApiSession {

    void clear();

    boolean isLoggedIn();

    void setSession(String token);
}
