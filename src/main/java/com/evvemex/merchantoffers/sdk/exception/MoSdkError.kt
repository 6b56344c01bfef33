package com.evvemex.merchantoffers.sdk.exception

/**
 * Represents an error that occurred when using the SDK.
 */
data class MoSdkError(
    val statusCode: Int,
    val description: String,
) : RuntimeException(description)
