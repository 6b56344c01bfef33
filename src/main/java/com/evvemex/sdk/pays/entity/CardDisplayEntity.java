package com.evvemex.sdk.pays.entity;

import androidx.annotation.IdRes;

/**
 * Ids of the TextViews, inside the caller's view, that show the card-not-present details.
 */
public interface CardDisplayEntity {

    @IdRes
    int getCardNumberViewId();

    @IdRes
    int getExpiryViewId();

    @IdRes
    int getSecurityCodeViewId();
}
