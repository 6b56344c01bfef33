/*
 * Benefit kinds; Gson reads and writes the SerializedName strings, which equal value.
 */
package com.evvemex.merchantoffers.sdk.models

import com.google.gson.annotations.SerializedName

enum class Benefit(val value: String) {
    @SerializedName("Meal")
    MealsAndEntertainment("Meal"),

    @SerializedName("Living")
    LivingExpenses("Living")
}
