package com.evvemex.merchantoffers.sdk.models

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.evvemex.merchantoffers.sdk.R

/**
 * External offer provider.
 */
enum class ExternalOfferProvider(val value: String) {
    /**
     * Provider whose [value] is "LoyaltyCorpAustralia".
     */
    EonX("LoyaltyCorpAustralia"),

    /**
     * Provider whose [value] is "EmlFrequentValues".
     */
    FrequentValues("EmlFrequentValues"),

    /**
     * No associated provider.
     */
    None("")
}

/**
 * Based on the provided [ExternalOfferProvider]. Current available options are:
 *
 * [ExternalOfferProvider.FrequentValues]: [FREQUENT_VALUES_BASE_URL]
 * [ExternalOfferProvider.EonX]: [LOYALTY_CORP_BASE_URL]
 *
 * otherwise returns an empty string
 */
internal fun ExternalOfferProvider.baseUrlString(): String {
    // The token is joined straight after these base URLs. For token "abc", FrequentValues gives
    // ".../sso/abc" and EonX gives "...?jwt=abc", so each base URL must keep its trailing slash or
    // "jwt=".
    return when (this) {
        ExternalOfferProvider.FrequentValues -> FREQUENT_VALUES_BASE_URL
        ExternalOfferProvider.EonX -> LOYALTY_CORP_BASE_URL
        else -> ""
    }
}

/**
 * Returns the icon / artwork to use for the Provider
 */
internal fun ExternalOfferProvider.getIcon(context: Context): Drawable? {
    // None has no artwork, so callers must handle a null drawable.
    return when (this) {
        ExternalOfferProvider.FrequentValues -> {
            ContextCompat.getDrawable(context, R.drawable.ic_mapsdk_ticket_icon)
        }
        ExternalOfferProvider.EonX -> {
            ContextCompat.getDrawable(context, R.drawable.ic_mapsdk_piggy_bank)
        }
        else -> {
            null
        }
    }
}

/**
 * Returns the Title / Name of the Provider
 */
internal fun ExternalOfferProvider.getTitle(context: Context): String {
    // None yields an empty title, not null.
    return when (this) {
        ExternalOfferProvider.FrequentValues -> {
            context.getString(R.string.mapSdk_frequent_values_title)
        }
        ExternalOfferProvider.EonX -> {
            context.getString(R.string.mapSdk_eonx_title)
        }
        else -> {
            ""
        }
    }
}

/**
 * Base URL to generate the navigation link
 */
internal const val FREQUENT_VALUES_BASE_URL: String =
    "https://offers-portal.example/api/member/sso/"

/**
 * Base URL to generate the navigation link
 */
internal const val LOYALTY_CORP_BASE_URL: String =
    "https://rewards-portal.example/sso/v1?jwt="
