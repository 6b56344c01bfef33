/*
 * Forwards each account call unchanged to the EmlApi looked up in EmlServiceLocator and returns
 * Retrofit's Single as it is. The lookup runs on every call, so a newly bound EmlApi is used from
 * the next request on. Nothing here checks the Response, so non-2xx replies still reach the caller
 * as values and must go through EmlApiErrorHandler.
 */
package com.evvemex.sdk.pays;

import com.evvemex.merchantoffers.sdk.models.TransactionsResponseModel;
import com.evvemex.sdk.common.EmlServiceLocator;
import com.evvemex.sdk.common.model.TransactionsQueryMap;
import com.evvemex.sdk.pays.model.AccountDetailsModel;
import com.evvemex.sdk.pays.model.AccountSummaryModel;
import com.evvemex.sdk.pays.model.ActivateRequestModel;
import com.evvemex.sdk.pays.model.CardRegistrationUpdateRequestModel;
import com.evvemex.sdk.pays.model.DeactivateRequestModel;
import com.evvemex.sdk.pays.model.DeviceIdModel;

import io.reactivex.Single;

import retrofit2.Response;

/**
 * The account calls of DefaultPaysSdk, made on the EmlApi that PaysSdk.Builder bound in
 * EmlServiceLocator last.
 */
final class ApiRequests {

    private ApiRequests() {
    }

    /**
     * When nothing is bound this returns null, and the wrapper that called it throws
     * NullPointerException at once, before any Single exists.
     */
    private static EmlApi api() {
        return EmlServiceLocator.get(EmlApi.class);
    }

    /**
     * Creating the Single sends nothing; the request goes out when it is subscribed to.
     */
    static Single<Response<Boolean>> registerDeviceRequest(DeviceIdModel model) {
        return api().registerDevice(model);
    }

    static Single<Response<Boolean>> unregisterDeviceRequest() {
        return api().unregisterDevice();
    }

    /**
     * cid, eaid and processor name the card and are passed straight into the cid, eaid and p
     * queries.
     */
    static Single<Response<Boolean>> activateRequest(ActivateRequestModel model, String cid, String eaid, String processor) {
        return api().activate(model, cid, eaid, processor);
    }

    static Single<Response<Boolean>> activatePlasticRequest(ActivateRequestModel model, String cid, String eaid, String processor) {
        return api().activatePlastic(model, cid, eaid, processor);
    }

    static Single<Response<Boolean>> deactivateRequest(DeactivateRequestModel model, String cid, String eaid, String processor) {
        return api().deactivate(model, cid, eaid, processor);
    }

    /**
     * The two flags become the includeBalance and includePending queries.
     */
    static Single<Response<AccountDetailsModel>> accountDetailsRequest(boolean includeBalance, boolean includePending,
                                                                       String cid, String eaid, String processor) {
        return api().getAccountDetails(includeBalance, includePending, cid, eaid, processor);
    }

    static Single<Response<AccountSummaryModel>> accountSummaryRequest(String cid, String eaid, String processor) {
        return api().getAccountSummary(cid, eaid, processor);
    }

    /**
     * The map's keys become query names, so a startDate or endDate left out of the map is also
     * left out of the URL.
     */
    static Single<Response<TransactionsResponseModel>> transactionsRequest(TransactionsQueryMap query) {
        return api().getTransactionHistory(query);
    }

    static Single<Response<AccountDetailsModel>> updateAccountDetailsRequest(CardRegistrationUpdateRequestModel model,
                                                                             String cid, String eaid, String processor) {
        return api().updateAccountDetails(model, cid, eaid, processor);
    }
}
