/*
 * Token reply read by Gson; all three fields are nullable, so missing JSON keys leave them null.
 */
package com.evvemex.merchantoffers.sdk.models

import com.google.gson.annotations.SerializedName

data class ExternalTokenResponse(
    @SerializedName("external_auth_token")
    val externalAuthToken: String?,

    @SerializedName("external_auth_token_type")
    val externalAuthTokenType: String?,

    @SerializedName("access_url")
    val accessUrl: String?
)
