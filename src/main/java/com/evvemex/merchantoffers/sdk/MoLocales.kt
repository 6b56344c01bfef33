/*
 * Supplies the language tags for request headers. The app tag is read once from a string resource,
 * and the user tag is rebuilt from the device configuration on each read.
 */
package com.evvemex.merchantoffers.sdk

import android.content.Context
import androidx.core.os.ConfigurationCompat

interface MoLocales {

  val appLanguageTag: String

  val userLanguageTag: String

  class Impl(private val context: Context) : MoLocales {

    private val appLocale = context.getString(R.string.mapSdkLocale)

    override val appLanguageTag: String
      get() = appLocale

    override val userLanguageTag: String
      get() = ConfigurationCompat.getLocales(context.resources.configuration).toLanguageTags()
  }
}
