/*
 * Builds the Uri to open for an external offer: a non-blank access URL is used as is, otherwise
 * the token is appended to the provider's base URL.
 */
package com.evvemex.merchantoffers.sdk.mappers

import android.net.Uri
import com.evvemex.merchantoffers.sdk.models.ExternalOfferProvider
import com.evvemex.merchantoffers.sdk.models.baseUrlString

interface ExternalTokenMapper {

    fun map(
        provider: ExternalOfferProvider,
        token: String,
        accessUrl: String?
    ): Uri

    class Impl : ExternalTokenMapper {

        override fun map(provider: ExternalOfferProvider, token: String, accessUrl: String?): Uri =
            when {
                // For None the base URL is empty, so the Uri is only the token.
                accessUrl.isNullOrBlank() -> Uri.parse(provider.baseUrlString() + token)
                else -> Uri.parse(accessUrl)
            }
    }
}
