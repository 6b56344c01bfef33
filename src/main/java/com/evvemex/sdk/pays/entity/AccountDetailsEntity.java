package com.evvemex.sdk.pays.entity;

/**
 * The account with the card holder details.
 */
public interface AccountDetailsEntity extends AccountEntity, EmlAccountUpdateEntity {
}
