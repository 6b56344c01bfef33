/*
 * Drives a card PIN operation. It starts a PinActivity and hands that activity this helper through
 * application lifecycle callbacks. The helper's network steps (initiate, phone check, OTP, set or
 * fetch PIN) return the next step id, and the OTP and PIN payloads are encrypted with a bundled
 * public key. Steps record succeeded or pendingError, while cancel and finish set finished. When
 * the PinActivity is destroyed, notifyResult turns that state into completion or an error on the
 * Completable from launchPinActivity. The operation id survives activity recreation through saved
 * state, and initiatePin starts the session clock behind isPinSessionActive.
 */
package com.evvemex.sdk.pays;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.StringUtils;
import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.common.exception.EmlApiException;
import com.evvemex.sdk.pays.entity.DisplayEntity;
import com.evvemex.sdk.pays.exception.EmlPinCancelledException;
import com.evvemex.sdk.pays.exception.EmlPinEncryptionException;
import com.evvemex.sdk.pays.exception.EmlPinUnauthorizedException;
import com.evvemex.sdk.pays.model.DeviceIdRequestModel;
import com.evvemex.sdk.pays.model.OtpModel;
import com.evvemex.sdk.pays.model.PinCheckResponseModel;
import com.evvemex.sdk.pays.model.PinInitiateRequestModel;
import com.evvemex.sdk.pays.model.PinOperationRequestModel;
import com.evvemex.sdk.pays.model.PinOtpModel;
import com.evvemex.sdk.pays.model.PinResponseModel;
import com.evvemex.sdk.pays.utils.ActivityLifecycleAdapter;
import com.evvemex.sdk.pays.utils.CryptoUtils;
import com.google.gson.Gson;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.subjects.CompletableSubject;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A class providing some action helpers
 */
public interface PinHelper {

    /**
     * Is the PIN session active or elapsed.
     * The session is active if a PIN operation was initiated less than the session timeout ago
     *
     * @return Session status
     */
    boolean isPinSessionActive();

    /**
     * End the PIN session, so isPinSessionActive returns false until the next initiatePin
     */
    void clearSession();

    /**
     * launch pin activity
     * @param activity Android activity to be used to as a parent activity
     * @param customization color customization entity, if no customization is set, defaults are used
     * @param cid card id
     * @param externalAccountId external account id
     * @param processor Processor
     * @param resumeStepId Optional step identifier to restart operation
     * @return completable to monitor action result
     */
    public Completable launchPinActivity(
            @NonNull Activity activity,
            @Nullable DisplayEntity customization,
            @NonNull String cid,
            @NonNull String externalAccountId,
            @NonNull String processor,
            @Nullable Integer resumeStepId);

    /**
     * Set cancel state
     */
    public void cancel();

    /**
     * Set operation finished state
     */
    public void finish();

    /**
     * Start pin operation
     *
     * @param cid card id
     * @param externalAccountId external account id
     * @param processor Processor
     * @return single as a result of async network operation, returns step id to continue pin operation in pin activity
     */
    public Single<Integer> initiatePin(@NonNull String cid,
                                    @NonNull String externalAccountId,
                                    @NonNull String processor);
    /**
     * Check phone number
     *
     * @param cid card id
     * @param externalAccountId external account id
     * @param processor Processor
     * @return Single as a result of operation, returns user phone number
     */
    public Single<String> checkPhoneNumber(@NonNull String cid,
                                           @NonNull String externalAccountId,
                                           @NonNull String processor);

    /**
     * Confirm OTP code
     *
     * @param cid card id
     * @param externalAccountId external account id
     * @param processor Processor
     * @param otp OTP code recieved after a checkPhoneNumber call
     * @return single as a result of operation, returns step id to continue pin operation in pin activity
     */
    Single<Integer> confirmOtp(@NonNull String cid,
                               @NonNull String externalAccountId,
                               @NonNull String processor,
                               @NonNull String otp);

    /**
     * Submit a new PIN together with the OTP code
     *
     * @param cid card id
     * @param externalAccountId external account id
     * @param processor Processor
     * @param otp OTP code
     * @param newPin Pin to create
     * @return single as a result of operation, returns step id to continue pin operation in pin activity
     */
    Single<Integer> submitPinOtp(@NonNull String cid,
                                 @NonNull String externalAccountId,
                                 @NonNull String processor,
                                 @NonNull String otp,
                                 @NonNull String newPin);

    /**
     * Fetch pin operation
     *
     * @param cid card id
     * @param externalAccountId external account id
     * @param processor Processor
     * @return single as a result of operation, returns fetched PIN
     */
    @NonNull
    Single<String> fetchPin(@NonNull String cid, @NonNull String externalAccountId, @NonNull String processor);

    /**
     * One instance serves every PinActivity it sees. Its result fields are volatile so that writes
     * made in Rx callbacks are visible to main-thread code that reads them.
     */
    static class DefaultPinHelper extends ApiRequestBase implements PinHelper {

        /**
         * Public and mutable; the default of 15 minutes is 900,000 ms, the limit
         * isPinSessionActive compares against.
         */
        public long sessionTimeoutMillis = TimeUnit.MINUTES.toMillis(15);

        private final Context context;
        private final EmlDevices devices;
        private final Gson gson;
        private final Handler handler;
        private final SecureRandom random;
        private final int keyResId;

        /**
         * Epoch milliseconds of the last initiatePin call; 0 means there is no session.
         */
        volatile long lastRequestTime;
        /**
         * Server id from initiatePin, embedded in every encrypted request. It is carried across
         * activity recreation via saved state and cleared by clearSession.
         */
        volatile String operationId;
        /**
         * Error to report when the activity closes. It is set by cancel, recordError or
         * recordAuthError, and reset only after delivery or by a new launch.
         */
        volatile Throwable pendingError;
        /**
         * Set by a successful submitPinOtp or fetchPin; it outranks any stored error.
         */
        volatile boolean succeeded;
        /**
         * Subject handed out by the current launchPinActivity; each new launch replaces it.
         */
        private volatile CompletableSubject completionSubject;
        /**
         * Set by finish or cancel. A stored error is delivered only once this is true.
         */
        volatile boolean finished;

        DefaultPinHelper(Context context,
                         EmlApi api,
                         Scheduler subscribeScheduler,
                         Scheduler observeScheduler,
                         EmlApiErrorHandler errorHandler,
                         EmlLogger logger,
                         EmlDevices devices,
                         Gson gson,
                         int env,
                         Handler handler,
                         SecureRandom random) {
            super(api, subscribeScheduler, observeScheduler, errorHandler, logger);
            this.context = context;
            this.devices = devices;
            this.gson = gson;
            this.handler = handler;
            this.random = random;
            // Raw resource holding the public key for encryptRequest; env 2 selects the beta key,
            // any other value the default one.
            this.keyResId = (env == 2 ? R.raw.pin_management_public_beta : R.raw.pin_management_public);

            // The context must be the Application itself or this cast throws; the callbacks stay
            // registered for the helper's lifetime.
            Application app = (Application) this.context;
            app.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Every PinActivity created gets this helper, including one recreated from
                    // saved state. In that case the saved operation id is restored, so later
                    // encrypted requests keep naming the same operation.
                    if (activity instanceof PinActivity) {
                        ((PinActivity)activity).initHelper(DefaultPinHelper.this, logger);
                        if (savedInstanceState != null) {
                            operationId = savedInstanceState.getString("operationId");
                        }
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    super.onActivityDestroyed(activity);
                    // A PinActivity's destruction is when the result is reported. A rotation also
                    // destroys it, but notifyResult emits nothing until the operation has
                    // succeeded or finished with an error.
                    if (activity instanceof PinActivity) {
                        notifyResult();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    super.onActivitySaveInstanceState(activity, outState);
                    if (activity instanceof PinActivity) {
                        outState.putString("operationId", operationId);
                    }
                }
            });
        }

        private void notifyResult() {
            // Emits only when there is a result: a success, or a finished operation carrying an
            // error. For example, finish() with no error and no success emits nothing. Posting to
            // the main-looper Handler puts subject emissions on the main thread.
            if (succeeded || (finished && pendingError != null)) {
                handler.post(() -> {
                    // With no subscriber the flags are left in place for a later notifyResult.
                    // They are reset only after delivery, so each result goes out once.
                    if (completionSubject != null && completionSubject.hasObservers()) {
                        // succeeded is checked first, so a success wins over any recorded error.
                        if (succeeded) {
                            completionSubject.onComplete();
                        } else {
                            completionSubject.onError(pendingError);
                        }
                        finished = false;
                        succeeded = false;
                        pendingError = null;
                    }
                });
            }
        }

        @Override
        @NonNull
        @WorkerThread
        public Completable launchPinActivity(@NonNull final Activity activity,
                                             @Nullable final DisplayEntity customization,
                                             @NonNull final String cid,
                                             @NonNull final String externalAccountId,
                                             @NonNull final String processor,
                                             @Nullable final Integer resumeStepId) {
            // beginOperation replaces the subject immediately, but the activity starts only when
            // the returned Completable is subscribed.
            return beginOperation().doOnSubscribe(d -> {
                Intent intent = new Intent(activity, PinActivity.class);
                intent.putExtra("cid", cid)
                        .putExtra("eaid", externalAccountId)
                        .putExtra("processor", processor)
                        .putExtra("accentColor", resolveAccentColor(customization, activity));
                // When given, the step id goes in as EXTRA_STEP; otherwise the extra is absent.
                if (resumeStepId != null) {
                    intent.putExtra(PinActivity.EXTRA_STEP, resumeStepId);
                }
                activity.startActivity(intent);
            });
        }

        @NonNull
        @WorkerThread
        private Completable beginOperation() {
            // A previous launch that has neither completed nor failed is cancelled first. cancel()
            // sets pendingError to the cancellation error, which is then emitted to the old
            // subscriber before the subject is replaced.
            if (completionSubject != null && !completionSubject.hasComplete() && !completionSubject.hasThrowable()) {
                cancel();
                completionSubject.onError(pendingError);
            }
            // All result flags are reset so nothing from the earlier operation carries over.
            // lastRequestTime and operationId are kept, so a session can span launches.
            completionSubject = CompletableSubject.create();
            succeeded = false;
            finished = false;
            pendingError = null;
            return completionSubject;
        }

        /**
         * Stores only unauthorized API errors, rewrapped as EmlPinUnauthorizedException with the
         * server description. Other errors still reach the step's subscriber but leave
         * pendingError unchanged.
         */
        private void recordAuthError(Throwable err) {
            if (err instanceof EmlApiException) {
                EmlApiException emlErr = (EmlApiException) err;
                if (emlErr.isUnauthorized()) {
                    this.pendingError = new EmlPinUnauthorizedException(emlErr.getDescription());
                }
            }
        }

        /**
         * Like recordAuthError, but also stores non-auth API errors; errors that are not
         * EmlApiException are not stored.
         */
        private void recordError(Throwable err) {
            if (err instanceof EmlApiException) {
                EmlApiException emlErr = (EmlApiException) err;
                if (emlErr.isUnauthorized()) {
                    recordAuthError(emlErr);
                } else {
                    // Example: the server returns code 99 with a null description. The error gets
                    // the emlSdkPinNotMeetingRequirement text and offerRetry true, then is stored
                    // as pendingError.
                    if (emlErr.getDescription() == null && emlErr.getErrorCode().equalsIgnoreCase("99")) { // error code 99 comes without a description
                        emlErr.setDescription(context.getString(R.string.emlSdkPinNotMeetingRequirement));
                        emlErr.setOfferRetry(true);
                    }
                    this.pendingError = emlErr;
                }
            }
        }
        /**
         * Hybrid encryption of a request model. The model is serialized to JSON and encrypted with
         * a fresh random secret and IV, and the secret is encrypted with the bundled public key.
         * Each binary field is hex-encoded into a PinOperationRequestModel together with the
         * current operationId and device id. The key resource is read and a new secret and IV are
         * drawn on every call.
         */
        private Single<PinOperationRequestModel> encryptRequest(Object request) {
            return Single
                    .just(request)
                    .map((r) -> {
                        try {
                            PublicKey publicKey = CryptoUtils.readKeyResource(context.getResources(), keyResId).getPublicKey();
                            byte[] secret = CryptoUtils.generateRandomBytes(random, 128);
                            byte[] iv = CryptoUtils.generateRandomBytes(random,128);
                            String data = gson.toJson(r);
                            byte[] encryptedData = CryptoUtils.encryptData(secret, iv, data);
                            // The public key itself is sent too, in its ASN.1 encoding, alongside
                            // the encrypted secret and the IV.
                            byte[] pubKeyAsn1 = CryptoUtils.encodePublicKey(publicKey);
                            byte[] encryptedSecret = CryptoUtils.encryptSecret(publicKey, secret);
                            return new PinOperationRequestModel(
                                    this.operationId,
                                    this.devices.getDeviceId(),
                                    StringUtils.bytesToHex(encryptedData),
                                    StringUtils.bytesToHex(pubKeyAsn1),
                                    StringUtils.bytesToHex(encryptedSecret),
                                    "SHA256",
                                    StringUtils.bytesToHex(iv));
                        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
                            // Any listed crypto failure becomes EmlPinEncryptionException with a
                            // generic localized message and the original cause. Thrown inside map,
                            // it ends the Single with that error.
                            String errMsg = this.context.getString(R.string.emlSdkErrorPinUnknown);
                            throw new EmlPinEncryptionException(errMsg, e);
                        }
                    })
                    .subscribeOn(subscribeScheduler).observeOn(observeScheduler);
        }

        @Nullable
        @Override
        @WorkerThread
        public Single<Integer> initiatePin(@NonNull String cid, @NonNull String externalAccountId, @NonNull String processor) {
            // The session clock starts when initiatePin is called, not when the response arrives,
            // and it starts even if the request then fails.
            this.lastRequestTime = new Date().getTime();
            // On success the server's operation id is stored for the encrypted steps, and the
            // response is replaced by the fixed step STEP_CHECK_OTP.
            return processResponse(api.initiatePin(new PinInitiateRequestModel(this.devices.getDeviceId()), cid, externalAccountId, processor))
                    .doOnError(this::recordAuthError)
                    .doOnSuccess((result) -> operationId = result.getOperationId())
                    .map((r) -> PinActivity.STEP_CHECK_OTP);
        }



        @Nullable
        @Override
        @WorkerThread
        public Single<String> checkPhoneNumber(@NonNull String cid, @NonNull String externalAccountId, @NonNull String processor) {
            // Sends only the device id, with no operation id or encryption; only unauthorized
            // errors are stored.
            return processResponse(api.checkPin(new DeviceIdRequestModel(this.devices.getDeviceId()), cid, externalAccountId, processor))
                    .doOnError(this::recordAuthError)
                    .map(PinCheckResponseModel::getPhoneNumber);
        }

        @Nullable
        @Override
        @WorkerThread
        public Single<Integer> confirmOtp(@NonNull String cid, @NonNull String externalAccountId, @NonNull String processor, @NonNull String otp) {
              // Encryption runs first, and its failure skips the network call. The OTP travels
              // inside the encrypted payload, and success maps to STEP_CREATE_PIN.
              return encryptRequest(new OtpModel(otp))
                    .flatMap((model) -> processResponse(api.verifyOtp(model, cid, externalAccountId, processor)))
                    .doOnError(this::recordAuthError)
                    .map((r) -> PinActivity.STEP_CREATE_PIN);
        }

        /**
         * Success yields STEP_COMPLETED; the OTP and the new PIN travel together in one encrypted
         * payload.
         */
        @Nullable
        @Override
        @WorkerThread
        public Single<Integer> submitPinOtp(@NonNull String cid, @NonNull String externalAccountId, @NonNull String processor, @NonNull String otp, @NonNull String newPin) {
            // This and fetchPin are the calls that mark the operation as succeeded. It uses
            // recordError, so non-auth API errors are also kept for reporting.
            return encryptRequest(new PinOtpModel(newPin, otp))
                    .flatMap((model) -> processResponse(api.setPin(model, cid, externalAccountId, processor)))
                    .doOnError(this::recordError)
                    .doOnSuccess(r -> succeeded = true)
                    .map((r) -> PinActivity.STEP_COMPLETED);
        }

        @Nullable
        @Override
        @WorkerThread
        public Single<String> fetchPin(@NonNull String cid, @NonNull String externalAccountId, @NonNull String processor) {
            // A successful fetch also sets succeeded, so the launch Completable completes when the
            // activity is destroyed afterwards.
            return processResponse(api.fetchPin(new DeviceIdRequestModel(this.devices.getDeviceId()), cid, externalAccountId, processor))
                    .doOnError(this::recordAuthError)
                    .doOnSuccess(r -> succeeded = true)
                    .map(PinResponseModel::getPin);
        }

        /**
         * Set operation finished state
         */
        @Override
        public void finish() {
            // Alone, with no stored error and no success, this produces no emission in
            // notifyResult.
            this.finished = true;
        }

        /**
         * Set cancel state
         */
        @Override
        public void cancel() {
            // Overwrites any stored error, so cancelling after a failure reports cancellation
            // instead.
            this.pendingError = new EmlPinCancelledException(this.context.getString(R.string.emlSdkErrorPinCancelled));
            this.finished = true;
        }

        /**
         * Binds the Handler to the main looper, so notifyResult emits on the main thread, and
         * supplies a new SecureRandom for encryptRequest.
         */
        static PinHelper create(Context context,
                                EmlApi api,
                                Scheduler subscribeScheduler,
                                Scheduler observeScheduler,
                                EmlApiErrorHandler errorHandler,
                                EmlLogger logger,
                                EmlDevices devices,
                                Gson gson,
                                int env) {
            return new DefaultPinHelper(
                    context,
                    api,
                    subscribeScheduler,
                    observeScheduler,
                    errorHandler,
                    logger,
                    devices,
                    gson,
                    env,
                    new Handler(Looper.getMainLooper()),
                    new SecureRandom());
        }

        @Override
        public boolean isPinSessionActive() {
            // 0 means initiatePin was never called or clearSession ran.
            if (this.lastRequestTime == 0) {
                return false;
            }
            long now = new Date().getTime();
            long requestSpanLength = now - this.lastRequestTime;
            // Example with the 900,000 ms default and lastRequestTime 1,000,000: now 1,899,999
            // gives 899,999, active; now 1,900,000 gives exactly 900,000, inactive. A clock moved
            // backwards gives a negative span, which counts as active.
            return requestSpanLength < sessionTimeoutMillis;
        }

        @Override
        public void clearSession() {
            // Resets only the session fields; the result flags and the subject are untouched.
            this.lastRequestTime = 0;
            this.operationId = null;
        }
    }
}
