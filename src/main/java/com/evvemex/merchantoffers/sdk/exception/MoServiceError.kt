package com.evvemex.merchantoffers.sdk.exception

import com.google.gson.annotations.SerializedName

/**
 * Represents an error that occurred in the service call.
 */
data class MoServiceError(
    @SerializedName("ExceptionType")
    val exceptionType: String,

    @SerializedName("Failures")
    val failures: List<Failure>,

    @SerializedName("InnerMessage")
    val innerMessage: String,

    @SerializedName("Message")
    val message: String,

    @SerializedName("StatusCode")
    val statusCode: Int
)
