package com.evvemex.sdk.common.entity

import java.util.Date

/**
 * Contains details about a transaction.
 */
interface TransactionEntity {
    val id: String
    val description: String
    val typeDescription: String
    val date: Date
    val baseAmount: CurrencyEntity
    val discountAmount: CurrencyEntity
    val feeTotal: CurrencyEntity
    val runningBalance: CurrencyEntity
    /**
     * Held as an Int, so a leading zero is dropped: 0742 reads as 742.
     */
    val mccCode: Int
    val parentId: String
    val category: String
    val typeId: String
}
