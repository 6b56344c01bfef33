package com.evvemex.merchantoffers.sdk.exception

import com.google.gson.annotations.SerializedName

/**
 * One entry of the service error's failure list.
 */
data class Failure(
    @SerializedName("Code")
    val code: String?,

    @SerializedName("Message")
    val message: String?
)
