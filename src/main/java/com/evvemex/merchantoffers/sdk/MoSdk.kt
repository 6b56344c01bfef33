package com.evvemex.merchantoffers.sdk

import android.content.Context
import com.evvemex.merchantoffers.sdk.mappers.ExternalTokenMapper
import com.evvemex.merchantoffers.sdk.models.Benefit
import com.evvemex.merchantoffers.sdk.models.ExternalOfferProvider
import com.evvemex.merchantoffers.sdk.models.Store
import com.evvemex.sdk.common.entity.CardEntity
import com.evvemex.sdk.common.entity.TransactionsEntity
import com.google.gson.GsonBuilder
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.net.Uri
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

const val PROCESSOR_AU = "au"
const val PROCESSOR_US = "us"

/**
 * Interface to lookup merchant offers and transactions.
 */
interface MoSdk {

  /**
   * Updates the authentication token.
   */
  fun setAuthenticationToken(token: String)

  /**
   * Returns the stores near the given location.
   *
   * @param benefit a list of [Benefit] to include in the search.
   */
  fun getLocalOffers(latitude: Double, longitude: Double, radiusInMeters: Int, benefit: List<Benefit>): Single<List<Store>>

  /**
   * Returns the URI of the external offer provider.
   */
  fun getExternalOfferProviderUri(offerProvider: ExternalOfferProvider): Single<Uri>

  /**
   * Returns a page of transactions.
   *
   * @param includeDiscount a discounted amount will be included if `true`.
   */
  fun getTransactionHistory(card: CardEntity, offset: Int, limit: Int, includeDiscount: Boolean): Single<TransactionsEntity>

  /**
   * Returns a page of transactions between [startDate] and [endDate].
   *
   * @param includeDiscount a discounted amount will be included if `true`.
   */
  fun getTransactionHistory(
    card: CardEntity,
    offset: Int,
    limit: Int,
    startDate: Date?,
    endDate: Date?,
    includeDiscount: Boolean
  ): Single<TransactionsEntity>

  companion object {

    /**
     * Returns a new instance of [MoSdk].
     *
     * @param debug logs the Http request and response to show traffic.
     */
    fun create(
      context: Context,
      subscriptionKey: String,
      clientId: String,
      environment: Environment,
      debug: Boolean = false
    ): MoSdk {
      val locales = MoLocales.Impl(context)
      // Starts without a token; this same instance goes to MoSdkImpl, so setAuthenticationToken
      // updates it.
      val interceptor = MoInterceptor(subscriptionKey, locales, null, debug)
      // HTTP response cache capped at 5 MiB (5 × 1024 × 1024 = 5,242,880 bytes) under the app
      // cache directory.
      val cache = Cache(File(context.cacheDir, "HttpCache"), 5L * 1024L * 1024L)
      val apiConfig = ApiConfig.Impl()
      val clientBuilder = OkHttpClient()
        .newBuilder()
        .cache(cache)
        .addInterceptor(interceptor)
        .connectTimeout(apiConfig.connectTimeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(apiConfig.readTimeoutMillis, TimeUnit.MILLISECONDS)
      // Added after MoInterceptor, so the logged requests already show its headers.
      if (debug) {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        clientBuilder.addInterceptor(httpLoggingInterceptor)
      }
      // This Gson parses error bodies and writes the date query values; MoApi builds its own
      // response converter, so this date format does not apply to responses.
      val gson = GsonBuilder().setDateFormat(apiConfig.dateFormat).create()
      val api = MoApi.create(apiConfig.getBaseUrl(environment), clientBuilder.build(), gson)
      val ioScheduler = Schedulers.io()
      // Results are delivered on the Android main thread.
      val uiScheduler = AndroidSchedulers.mainThread()
      val errorHandler = ErrorHandler.Impl(gson)
      val externalTokenMapper = ExternalTokenMapper.Impl()

      return MoSdkImpl(api, ioScheduler, uiScheduler, errorHandler, clientId, interceptor, externalTokenMapper)
    }
  }
}
