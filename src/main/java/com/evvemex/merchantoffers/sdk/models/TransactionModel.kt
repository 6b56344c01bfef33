/*
 * Implements TransactionEntity for one transaction: identity, type, date, description, merchant
 * category code and category are overriding properties, while the four amounts are private
 * CurrencyModel values returned by getters typed as CurrencyEntity.
 */
package com.evvemex.merchantoffers.sdk.models

import com.evvemex.sdk.common.entity.CurrencyEntity
import com.evvemex.sdk.common.entity.TransactionEntity
import java.util.Date

data class TransactionModel(

    override val id: String,
    override val parentId: String?,
    override val typeId: String?,
    override val typeDescription: String?,
    override val date: Date,
    override val description: String,
    private val baseAmount: CurrencyModel,
    private val runningBalance: CurrencyModel?,
    private val feeTotal: CurrencyModel?,
    override val mccCode: Int,
    override val category: String?,
    private val discountAmount: CurrencyModel?,

) : TransactionEntity {

    // Amounts are kept as CurrencyModel but exposed through the entity type
    override fun getBaseAmount(): CurrencyEntity = baseAmount

    /**
     * Returns null when no running balance was given; no zero amount is put in its place.
     */
    override fun getRunningBalance(): CurrencyEntity? = runningBalance

    override fun getFeeTotal(): CurrencyEntity? = feeTotal

    override fun getDiscountAmount(): CurrencyEntity? = discountAmount
}
