package com.evvemex.sdk.pays.entity;

/**
 * Text the issuer wants shown with the account.
 */
public interface FreeTextEntity {

    String getText();
}
