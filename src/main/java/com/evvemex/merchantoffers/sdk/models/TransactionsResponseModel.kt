/*
 * Carries a transactions response as a TransactionsEntity, keeping the list private and nullable.
 */
package com.evvemex.merchantoffers.sdk.models

import com.evvemex.sdk.common.entity.TransactionEntity
import com.evvemex.sdk.common.entity.TransactionsEntity

data class TransactionsResponseModel(
    private val transactions: List<TransactionModel>?,
    override val resultCount: Int,
    override val resultOffset: Int,
    override val totalCount: Int,
    override val externalAccountId: String
) : TransactionsEntity {
    /**
     * A null list becomes an empty one, so callers need no null check.
     */
    override fun getTransactions(): List<TransactionEntity> = transactions ?: emptyList()
}
