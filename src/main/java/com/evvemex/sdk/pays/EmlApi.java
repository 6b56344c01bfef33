/*
 * Declares the Pays endpoints, from which Retrofit builds the implementation that ApiRequests
 * looks up as EmlApi. Each method returns a Single that emits one Response when subscribed. Every
 * path starts with a slash, so Retrofit resolves it against the host of the base URL and drops any
 * path the base URL carries. Retrofit leaves out a @Query or @Header whose value is null. That is
 * how a dip request made without an application key goes out with none of the key, id, nonce or
 * signature headers.
 */
package com.evvemex.sdk.pays;

import com.evvemex.merchantoffers.sdk.models.TransactionsResponseModel;
import com.evvemex.sdk.common.model.TransactionsQueryMap;
import com.evvemex.sdk.pays.model.AccountDetailsModel;
import com.evvemex.sdk.pays.model.AccountSummaryModel;
import com.evvemex.sdk.pays.model.ActivateRequestModel;
import com.evvemex.sdk.pays.model.CardRegistrationUpdateRequestModel;
import com.evvemex.sdk.pays.model.DeactivateRequestModel;
import com.evvemex.sdk.pays.model.DeviceIdModel;
import com.evvemex.sdk.pays.model.DeviceIdRequestModel;
import com.evvemex.sdk.pays.model.DipModel;
import com.evvemex.sdk.pays.model.PinCheckResponseModel;
import com.evvemex.sdk.pays.model.PinInitiateRequestModel;
import com.evvemex.sdk.pays.model.PinInitiateResponseModel;
import com.evvemex.sdk.pays.model.PinOperationRequestModel;
import com.evvemex.sdk.pays.model.PinResponseModel;
import com.evvemex.sdk.pays.model.TokenModel;
import com.evvemex.sdk.pays.model.WalletReferencesResponseModel;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The Pays calls. They return Single<Response<T>>, so non-2xx replies arrive as success values and
 * must be checked by EmlApiErrorHandler. A card is named by the cid, eaid and p queries.
 */
interface EmlApi {

    /**
     * Annotation values must be compile-time constants, so the shared query names live here.
     * Renaming one changes every card-scoped call at once.
     */
    String CID = "cid";
    String EAID = "eaid";
    String PROCESSOR = "p";

    /**
     * The model is written as the request body by the Retrofit converter. The Boolean is in body()
     * only on 2xx; on other codes body() is null and the error body carries the MoServiceError.
     */
    @POST("/v2/device")
    Single<Response<Boolean>> registerDevice(@Body DeviceIdModel model);

    /**
     * Unregisters the devices of the session's user.
     */
    @DELETE("/v2/device")
    Single<Response<Boolean>> unregisterDevice();

    /**
     * A null cid, eaid or processor is dropped from the URL rather than sent as an empty value.
     * The API then gets fewer queries, and no error is raised on this side.
     */
    @POST("/v2/account/activate")
    Single<Response<Boolean>> activate(@Body ActivateRequestModel model,
                                       @Query(CID) String cid,
                                       @Query(EAID) String eaid,
                                       @Query(PROCESSOR) String processor);

    /**
     * Same body model and queries as activate; only the path differs.
     */
    @POST("/v2/account/activate/plastic")
    Single<Response<Boolean>> activatePlastic(@Body ActivateRequestModel model,
                                              @Query(CID) String cid,
                                              @Query(EAID) String eaid,
                                              @Query(PROCESSOR) String processor);

    /**
     * Takes its own DeactivateRequestModel body with the same three card queries.
     */
    @POST("/v2/account/deactivate")
    Single<Response<Boolean>> deactivate(@Body DeactivateRequestModel model,
                                         @Query(CID) String cid,
                                         @Query(EAID) String eaid,
                                         @Query(PROCESSOR) String processor);

    /**
     * Reads only the three card queries; unlike getAccountDetails it has no include flags.
     */
    @GET("/v2/account/summary")
    Single<Response<AccountSummaryModel>> getAccountSummary(@Query(CID) String cid,
                                                            @Query(EAID) String eaid,
                                                            @Query(PROCESSOR) String processor);

    /**
     * Retrofit writes the booleans as "true" or "false", e.g.
     * includeBalance=true&includePending=false.
     */
    @GET("/v2/account/details")
    Single<Response<AccountDetailsModel>> getAccountDetails(@Query("includeBalance") boolean includeBalance,
                                                            @Query("includePending") boolean includePending,
                                                            @Query(CID) String cid,
                                                            @Query(EAID) String eaid,
                                                            @Query(PROCESSOR) String processor);

    /**
     * Same path as getAccountDetails but with PUT, and it answers with the account details as an
     * AccountDetailsModel.
     */
    @PUT("/v2/account/details")
    Single<Response<AccountDetailsModel>> updateAccountDetails(@Body CardRegistrationUpdateRequestModel model,
                                                               @Query(CID) String cid,
                                                               @Query(EAID) String eaid,
                                                               @Query(PROCESSOR) String processor);

    /**
     * The query holds cid, eaid, p, offset, limit, type, include and the optional startDate and
     * endDate.
     */
    @GET("/v2/transaction/history")
    Single<Response<TransactionsResponseModel>> getTransactionHistory(@QueryMap TransactionsQueryMap query);

    /**
     * The headers let the API check the app: its key, its package, a fresh nonce and the hex
     * HMAC-SHA256 of package + nonce under the key's secret.
     */
    @GET("/v2/account/dip")
    Single<Response<DipModel>> getDipDetails(@Header("EML-Application-Key") String applicationKey,
                                             @Header("EML-Application-Id") String applicationId,
                                             @Header("EML-Nonce") String nonce,
                                             @Header("EML-Signature") String signature,
                                             @Query(CID) String cid,
                                             @Query(EAID) String eaid,
                                             @Query(PROCESSOR) String processor,
                                             @Query("type") String type);

    /**
     * wallet is "google" or "samsung".
     */
    @GET("/v2/wallet/{wallet}/token")
    Single<Response<TokenModel>> getWalletToken(@Path("wallet") String wallet,
                                                @Query(CID) String cid,
                                                @Query(EAID) String eaid,
                                                @Query(PROCESSOR) String processor);

    /**
     * Card-scoped like getWalletToken but without a wallet path segment, so one call covers the
     * card's references.
     */
    @GET("/v2/wallet/references")
    Single<Response<WalletReferencesResponseModel>> getWalletReferences(@Query(CID) String cid,
                                                                        @Query(EAID) String eaid,
                                                                        @Query(PROCESSOR) String processor);

    /**
     * Among the PIN calls, checkPin and fetchPin send the device-id body and initiatePin sends its
     * own request model. verifyOtp and setPin send the same PinOperationRequestModel wrapper
     * around different encrypted payloads.
     */
    @POST("/v2/pin/initiate")
    Single<Response<PinInitiateResponseModel>> initiatePin(@Body PinInitiateRequestModel model,
                                                           @Query(CID) String cid,
                                                           @Query(EAID) String eaid,
                                                           @Query(PROCESSOR) String processor);

    /**
     * Replies with the phone number that initiatePin then sends the OTP to.
     */
    @POST("/v2/pin/check")
    Single<Response<PinCheckResponseModel>> checkPin(@Body DeviceIdRequestModel model,
                                                     @Query(CID) String cid,
                                                     @Query(EAID) String eaid,
                                                     @Query(PROCESSOR) String processor);

    /**
     * The encrypted payload is an OtpModel.
     */
    @POST("/v2/pin/otp")
    Single<Response<Boolean>> verifyOtp(@Body PinOperationRequestModel model,
                                        @Query(CID) String cid,
                                        @Query(EAID) String eaid,
                                        @Query(PROCESSOR) String processor);

    /**
     * The encrypted payload is a PinOtpModel.
     */
    @POST("/v2/pin/set")
    Single<Response<Boolean>> setPin(@Body PinOperationRequestModel model,
                                     @Query(CID) String cid,
                                     @Query(EAID) String eaid,
                                     @Query(PROCESSOR) String processor);

    /**
     * Shares checkPin's DeviceIdRequestModel body but answers with a PinResponseModel.
     */
    @POST("/v2/pin/fetch")
    Single<Response<PinResponseModel>> fetchPin(@Body DeviceIdRequestModel model,
                                                @Query(CID) String cid,
                                                @Query(EAID) String eaid,
                                                @Query(PROCESSOR) String processor);
}
