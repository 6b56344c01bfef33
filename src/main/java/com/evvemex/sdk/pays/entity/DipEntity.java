package com.evvemex.sdk.pays.entity;

/**
 * Card-not-present details of a card.
 */
public interface DipEntity {

    String getCardNumber();

    String getExpiry();

    String getSecurityCode();
}
