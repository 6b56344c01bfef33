/*
 * Represents one store as a Gson-mapped record, each field bound to the JSON key named in its
 * SerializedName annotation.
 */
package com.evvemex.merchantoffers.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Every field except benefitType is nullable, so readers must handle missing address, contact and
 * offer data, and may get a latitude without a longitude or the reverse.
 */
data class Store(
    @SerializedName("id") val id: String?,
    @SerializedName("merchantName") val merchantName: String?,
    @SerializedName("storeName") val storeName: String?,
    @SerializedName("addressLine1") val addressLine1: String?,
    @SerializedName("addressLine2") val addressLine2: String?,
    @SerializedName("suburb") val suburb: String?,
    @SerializedName("postcode") val postcode: String?,
    @SerializedName("state") val state: String?,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?,
    @SerializedName("contactName") val contactName: String?,
    @SerializedName("contactEmail") val contactEmail: String?,
    @SerializedName("benefitType") val benefitType: Benefit,
    @SerializedName("googlePlaceIdentifier") val googlePlaceIdentifier: String?,
    @SerializedName("offerInfo") val offerInfo: OfferInfo?,
)
