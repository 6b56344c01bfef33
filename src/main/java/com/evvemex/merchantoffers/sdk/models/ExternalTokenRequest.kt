/*
 * Gson payload carrying one token type under the key external_auth_token_type.
 */
package com.evvemex.merchantoffers.sdk.models

import com.google.gson.annotations.SerializedName

data class ExternalTokenRequest(
    @SerializedName("external_auth_token_type")
    val externalAuthTokenType: String
)
