package com.evvemex.sdk.common;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import com.evvemex.merchantoffers.sdk.R;

/**
 * App and user language tags sent with every API call.
 */
public final class EmlLocales {
    private final Context context;
    /**
     * Read once here, while the user tag is re-read on every call as a comma-separated list of
     * device locales.
     */
    private final String appLanguageTag;

    private EmlLocales(Context context) {
        this.context = context;
        this.appLanguageTag = context.getString(R.string.mapSdkLocale);
    }

    public static EmlLocales build(Context context) {
        return new EmlLocales(context);
    }

    public String getAppLanguageTag() {
        return appLanguageTag;
    }

    public String getUserLanguageTag() {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).toLanguageTags();
    }
}
