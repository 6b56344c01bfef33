/*
 * Describes a money amount as a Double with an optional code.
 */
package com.evvemex.sdk.common.entity

interface CurrencyEntity {
    val code: String?
    val amount: Double
}
