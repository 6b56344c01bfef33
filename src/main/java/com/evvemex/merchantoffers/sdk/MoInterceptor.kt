/*
 * Adds the API key, the language headers and an optional bearer token to each outgoing request,
 * then passes it down the chain. The token is read on every call, so changing the property affects
 * later requests without rebuilding the client.
 */
package com.evvemex.merchantoffers.sdk

import okhttp3.Interceptor
import okhttp3.Response

class MoInterceptor(
  private val subscriptionKey: String,
  private val locales: MoLocales,
  var token: String?,
  private val debug: Boolean
) : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {

    val newRequest = chain.request()
      .newBuilder()
      .addHeader("EML-API-Key", subscriptionKey)
      .addHeader("Accept-Language", locales.userLanguageTag)
      .addHeader("Content-Language", locales.appLanguageTag)

    if (token != null) {
      newRequest.addHeader("Authorization", "Bearer $token")
    }

    if ("GET" != chain.request().method()) {
      newRequest.addHeader("Content-Type", "application/json")
    }

    if (debug) {
      newRequest.addHeader("Ocp-Apim-Trace", "true")
    }

    return chain.proceed(newRequest.build())
  }
}
