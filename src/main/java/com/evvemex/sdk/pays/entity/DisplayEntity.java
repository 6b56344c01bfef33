package com.evvemex.sdk.pays.entity;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;

/**
 * Colours of the SDK screens. A null colour falls back to the colour resource, then to the theme
 * accent.
 */
public interface DisplayEntity {

    @Nullable
    @ColorInt
    Integer getAccentColor();

    @Nullable
    @ColorRes
    Integer getAccentColorRes();
}
