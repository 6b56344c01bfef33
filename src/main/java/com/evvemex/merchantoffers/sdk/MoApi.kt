/*
 * Declares the Retrofit endpoints the SDK calls and builds the client for them. Each method
 * returns a Single of the raw Response, so error statuses reach the caller as values and not as
 * Retrofit errors. create attaches the RxJava2 call adapter and two converters to the given
 * OkHttpClient and base URL.
 */
package com.evvemex.merchantoffers.sdk

import com.evvemex.merchantoffers.sdk.models.ExternalTokenRequest
import com.evvemex.merchantoffers.sdk.models.ExternalTokenResponse
import com.evvemex.merchantoffers.sdk.models.Store
import com.evvemex.merchantoffers.sdk.models.StoreNearbyRequestModel
import com.evvemex.merchantoffers.sdk.models.TransactionsResponseModel
import com.evvemex.sdk.pays.utils.EmlConverterFactory
import com.google.gson.Gson
import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.Date

interface MoApi {

  /**
   * A leading slash makes the path absolute, so it resolves from the host root and drops any path
   * in the base URL. The store path below has no slash, so it is appended to the base URL's path.
   */
  @POST("/v2/account/token/external")
  fun getExternalToken(@Body model: ExternalTokenRequest): Single<Response<ExternalTokenResponse>>

  @POST("map/v1/store/nearby")
  fun getStoresNearby(@Body model: StoreNearbyRequestModel): Single<Response<List<Store>>>

  /**
   * Retrofit leaves out a query parameter whose value is null, so null dates send no date filter.
   */
  @GET("/v2/transaction/history")
  fun getTransactionHistory(
    @Query("startDate") startDate: Date?,
    @Query("endDate") endDate: Date?,
    @Query("offset") offset: Int,
    @Query("limit") limit: Int,
    @Query(CID) cid: String,
    @Query(EAID) eaid: String,
    @Query(PROCESSOR) @Processor processor: String,
    @Query("includeDiscount") includeDiscount: Boolean
  ): Single<Response<TransactionsResponseModel>>

  companion object {

    const val CID = "cid"
    const val EAID = "eaid"
    const val PROCESSOR = "p"

    /** Date query values are written in the date format of [gson]. */
    fun create(baseUrl: String, client: OkHttpClient, gson: Gson): MoApi = Retrofit.Builder()
      .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
      .addConverterFactory(GsonConverterFactory.create())
      .addConverterFactory(EmlConverterFactory(gson))
      .client(client)
      .baseUrl(baseUrl)
      .build()
      .create(MoApi::class.java)
  }
}
