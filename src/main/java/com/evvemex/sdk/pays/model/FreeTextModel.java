/*
 * Read-only FreeTextEntity holding one text value, null if never set.
 */
package com.evvemex.sdk.pays.model;

import com.evvemex.sdk.pays.entity.FreeTextEntity;

public class FreeTextModel implements FreeTextEntity {
    private String text;

    @Override
    public String getText() {
        return text;
    }
}
