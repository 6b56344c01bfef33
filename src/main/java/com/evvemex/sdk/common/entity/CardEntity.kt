/*
 * Declares the string identifiers a card exposes, all of them non-null.
 */
package com.evvemex.sdk.common.entity

interface CardEntity {
    val externalAccountId: String
    val mDESConfigId: String
    val processor: String
    val companyId: String
}
