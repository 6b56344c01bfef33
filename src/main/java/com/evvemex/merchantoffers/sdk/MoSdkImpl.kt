/*
 * Implements the SDK calls by building request models, calling MoApi, and passing each
 * Single<Response> through makeRequest. makeRequest runs the call on the IO scheduler, delivers
 * results on the main scheduler, throws for error statuses and unwraps the body. Authentication
 * goes through the shared interceptor, so setAuthenticationToken changes the header for later
 * requests.
 */
package com.evvemex.merchantoffers.sdk

import android.net.Uri
import com.evvemex.merchantoffers.sdk.mappers.ExternalTokenMapper
import com.evvemex.merchantoffers.sdk.models.Benefit
import com.evvemex.merchantoffers.sdk.models.ExternalOfferProvider
import com.evvemex.merchantoffers.sdk.models.ExternalTokenRequest
import com.evvemex.merchantoffers.sdk.models.Store
import com.evvemex.merchantoffers.sdk.models.StoreNearbyRequestModel
import com.evvemex.sdk.common.entity.CardEntity
import com.evvemex.sdk.common.entity.TransactionsEntity
import io.reactivex.Scheduler
import io.reactivex.Single
import retrofit2.Response
import java.util.Date

/**
 * Internal implementation of [MoSdk].
 * For external consumption, use [MoSdk] instead.
 */
internal class MoSdkImpl(
  private val api: MoApi,
  private val ioScheduler: Scheduler,
  private val mainScheduler: Scheduler,
  private val errorHandler: ErrorHandler,
  private val clientId: String,
  private val interceptor: MoInterceptor,
  private val externalTokenMapper: ExternalTokenMapper
) : MoSdk {

  /**
   * A null externalAuthToken becomes an empty string before mapping, and accessUrl is passed on as
   * received.
   */
  override fun getExternalOfferProviderUri(offerProvider: ExternalOfferProvider): Single<Uri> =
    api.getExternalToken(ExternalTokenRequest(offerProvider.value))
      .makeRequest()
      .map { externalTokenMapper.map(offerProvider, it.externalAuthToken ?: "", it.accessUrl) }

  /**
   * The configured clientId identifies the caller, and each Benefit is sent as its value string.
   */
  override fun getLocalOffers(
    latitude: Double,
    longitude: Double,
    radiusInMeters: Int,
    benefit: List<Benefit>
  ): Single<List<Store>> = api.getStoresNearby(
    StoreNearbyRequestModel(
      clientIdentifier = clientId,
      latitude = latitude,
      longitude = longitude,
      radiusInMeters = radiusInMeters,
      benefitTypes = benefit.map { it.value }
    )
  ).makeRequest()

  /**
   * Delegates with no start or end date, so the history is not bounded by date.
   */
  override fun getTransactionHistory(
    card: CardEntity,
    offset: Int,
    limit: Int,
    includeDiscount: Boolean
  ): Single<TransactionsEntity> = getTransactionHistory(card, offset, limit, null, null, includeDiscount)

  override fun getTransactionHistory(
    card: CardEntity,
    offset: Int,
    limit: Int,
    startDate: Date?,
    endDate: Date?,
    includeDiscount: Boolean
  ): Single<TransactionsEntity> {
    return api.getTransactionHistory(
      startDate = startDate,
      endDate = endDate,
      offset = offset,
      limit = limit,
      cid = card.companyId,
      eaid = card.externalAccountId,
      processor = card.processor,
      includeDiscount = includeDiscount
    ).makeRequest()
      .map { model -> model }
  }

  override fun setAuthenticationToken(token: String) {
    interceptor.token = token
  }

  /**
   * doOnSuccess comes after observeOn, so the error check and the body unwrap both run on the main
   * scheduler. An exception thrown by the handler turns the Single into an error.
   */
  private fun <T> Single<Response<T>>.makeRequest(): Single<T> = subscribeOn(ioScheduler)
    .observeOn(mainScheduler)
    .doOnSuccess(errorHandler::handleResponseError)
    .map { response: Response<T> -> response.body() }
}
