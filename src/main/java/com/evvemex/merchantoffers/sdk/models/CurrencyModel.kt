/*
 * Holds an amount and an optional currency code as a CurrencyEntity.
 */
package com.evvemex.merchantoffers.sdk.models

import com.evvemex.sdk.common.entity.CurrencyEntity

data class CurrencyModel(
    override val amount: Double,
    override val code: String?
) : CurrencyEntity
