/*
 * Declares a transaction list result with its count, offset and account fields.
 */
package com.evvemex.sdk.common.entity

interface TransactionsEntity {
    val resultCount: Int
    val resultOffset: Int
    val totalCount: Int
    fun getTransactions(): List<TransactionEntity>
    val externalAccountId: String
}
