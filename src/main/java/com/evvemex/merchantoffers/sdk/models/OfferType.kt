/*
 * Offer kinds; Gson maps the JSON names, while value holds a separate numeric code.
 */
package com.evvemex.merchantoffers.sdk.models

import com.google.gson.annotations.SerializedName

enum class OfferType(val value: Int) {

    @SerializedName("Percentage")
    Percentage(1),

    @SerializedName("FixedAmount")
    FixedAmount(2)
}
