package com.evvemex.sdk.common;

import android.content.Context;

import com.evvemex.merchantoffers.sdk.MoLocales;

/**
 * App and user language tags sent with every API call: the Pays face of MoLocales.
 */
public final class EmlLocales implements MoLocales {
    private final MoLocales locales;

    private EmlLocales(MoLocales locales) {
        this.locales = locales;
    }

    public static EmlLocales build(Context context) {
        return new EmlLocales(new MoLocales.Impl(context));
    }

    @Override
    public String getAppLanguageTag() {
        return locales.getAppLanguageTag();
    }

    @Override
    public String getUserLanguageTag() {
        return locales.getUserLanguageTag();
    }
}
