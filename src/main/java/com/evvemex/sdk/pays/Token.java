/*
 * Wraps a string value with a boolean flag; two tokens are equal only when both flag and value
 * match, so new Token("x", true) differs from new Token("x").
 */
package com.evvemex.sdk.pays;

import java.util.Objects;

class Token {

    private final boolean flagged;
    private final String value;

    public Token(String value) {
        this(value, false);
    }

    static Token empty() {
        return new Token("");
    }

    /**
     * Null and the empty string both count as no value, so a token from empty() reports false.
     */
    public boolean hasValue() {
        return value != null && !value.equals("");
    }

    public Token(String value, boolean flagged) {
        this.value = value;
        this.flagged = flagged;
    }

    public String getValue() {
        return value;
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Token.class != o.getClass()) {
            return false;
        }
        Token token = (Token) o;
        return flagged == token.flagged && value.equals(token.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, flagged);
    }
}
