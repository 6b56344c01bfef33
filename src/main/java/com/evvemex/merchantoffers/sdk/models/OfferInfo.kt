/*
 * Gson model of one offer's terms; every field except benefitType is nullable, so absent JSON keys
 * arrive as null.
 */
package com.evvemex.merchantoffers.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Money fields are whole cents as Int, so 12.50 arrives as 1250, while percentage is a Double.
 */
data class OfferInfo(
    @SerializedName("id")
    val id: String?,

    @SerializedName("offerType")
    val offerType: OfferType?,

    @SerializedName("amountInCents")
    val amountInCents: Int?,

    @SerializedName("percentage")
    val percentage: Double?,

    @SerializedName("percentageMaxAmountInCents")
    val percentageMaxAmountInCents: Int?,

    @SerializedName("minTransactionAmountInCents")
    val minTransactionAmountInCents: Int?,

    @SerializedName("maxTransactionAmountInCents")
    val maxTransactionAmountInCents: Int?,

    @SerializedName("benefitType")
    val benefitType: Benefit
)
