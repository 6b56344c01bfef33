/*
 * Carries a nearby-store query as Gson-mapped fields: a client identifier, a centre point, a
 * radius in whole metres and benefit types given as strings, all non-null.
 */
package com.evvemex.merchantoffers.sdk.models

import com.google.gson.annotations.SerializedName

data class StoreNearbyRequestModel(
    @SerializedName("clientIdentifier") val clientIdentifier: String,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("radiusInMeters") val radiusInMeters: Int,
    @SerializedName("benefitTypes") val benefitTypes: List<String>,
)
