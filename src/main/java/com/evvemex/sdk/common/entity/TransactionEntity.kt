/*
 * Declares the read-only view of one transaction that list results return.
 */
package com.evvemex.sdk.common.entity

import java.util.Date

/**
 * Contains details about a transaction.
 */
interface TransactionEntity {
    val id: String
    val description: String
    val typeDescription: String?
    val date: Date
    /**
     * Only the base amount is non-null; discount, fee and running balance may be null.
     */
    fun getBaseAmount(): CurrencyEntity
    fun getDiscountAmount(): CurrencyEntity?
    fun getFeeTotal(): CurrencyEntity?
    fun getRunningBalance(): CurrencyEntity?
    val mccCode: Int
    val parentId: String?
    val category: String?
    val typeId: String?
}
