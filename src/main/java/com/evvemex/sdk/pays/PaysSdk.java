/*
 * Declares the SDK's public operations as RxJava Single, Completable and Observable calls, along
 * with a Builder that constructs the objects behind them. Builder.build creates one logger, one
 * Gson instance, one interceptor, one HTTP cache and one OkHttp client, and turns them into a
 * Retrofit EmlApi. It then passes these shared objects into each wallet manager and helper before
 * handing everything to DefaultPaysSdk. The logger, EmlApi and wallet managers are also bound in
 * EmlServiceLocator during build, so those bindings exist only after build has run. Integer
 * constants grouped by source-retained IntDef annotations name the wallet providers, wallet
 * statuses and error resolutions that the wallet methods take or emit.
 */
package com.evvemex.sdk.pays;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.evvemex.sdk.common.EmlLocales;
import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.EmlServiceLocator;
import com.evvemex.sdk.common.emlapi.EmlApiConfig;
import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.common.emlapi.EmlApiInterceptor;
import com.evvemex.sdk.common.entity.CardEntity;
import com.evvemex.sdk.common.entity.TransactionsEntity;
import com.evvemex.sdk.pays.entity.AccountDetailsEntity;
import com.evvemex.sdk.pays.entity.AccountSummaryEntity;
import com.evvemex.sdk.pays.entity.CardDisplayEntity;
import com.evvemex.sdk.pays.entity.DipEntity;
import com.evvemex.sdk.pays.entity.DisplayEntity;
import com.evvemex.sdk.pays.entity.EmlAccountUpdateEntity;
import com.evvemex.sdk.pays.utils.EmlConverterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public interface PaysSdk {
    String getVersion();

    int getApiVersion();

    boolean isLoggedIn();

    String getIdentifier();

    Single<TransactionsEntity> getTransactionHistory(CardEntity card, int offset, int limit,
                                                     @Nullable Date from,
                                                     @Nullable Date to,
                                                     boolean includeAuthorisationRequests);

    Single<TransactionsEntity> getSimplifiedTransactionHistory(CardEntity card, int offset, int limit,
                                                                      @Nullable Date from,
                                                                      @Nullable Date to,
                                                                      boolean includeForeignExchangeCommission);

    Completable setAuthenticationToken(String authToken);

    Single<DipEntity> getCardNotPresentDetails(CardEntity card);

    void showCardNotPresentDetails(CardEntity card, Activity activity,
                                   CardDisplayEntity cardDisplayEntity, View root);

    Completable showPin(CardEntity card, Activity activity, DisplayEntity display);

    Completable showUpdatePin(CardEntity card, Activity activity, DisplayEntity display);

    Completable addCardToWallet(CardEntity card, @PayProvider int wallet, String displayName);

    Completable resumeAddToWallet(CardEntity card, @PayProvider int wallet, String displayName);

    Observable<Integer> resolveWalletError(CardEntity card, @PayProvider int wallet,
                                           @PayResolution int resolution);

    Observable<Integer> observeWalletStatus(CardEntity card, @PayProvider int wallet);

    Completable presentCardForPayment(CardEntity card, @PayProvider int wallet);

    Single<AccountSummaryEntity> getAccountSummary(CardEntity card);

    Single<AccountDetailsEntity> updateAccountDetails(EmlAccountUpdateEntity update,
                                                      CardEntity card);

    Single<AccountDetailsEntity> getAccountDetails(CardEntity card,
                                                   boolean includeBalance,
                                                   boolean includePending);

    Completable activate(CardEntity card, String activationCode);

    Completable activatePlastic(CardEntity card, String productType);

    /**
     * Logout of the Pays SDK
     */
    Completable logout();

    /**
     * Deactivate the card for the given reason.
     *
     * @param card the card
     * @param reason the reason
     * @return completable
     */
    Completable deactivate(CardEntity card, int reason);

    /**
     * Configuration is collected through chained setters, and build checks only subscriptionKey.
     * The other fields keep their Java defaults (false, 0, null) unless set. Every build call
     * constructs a new object graph and calls EmlServiceLocator.bind again.
     */
    final class Builder {
        private final Context appContext;
        private boolean debug;
        private String subscriptionKey;
        private int environment;
        private String samsungServiceId;
        private String applicationKey;
        private String applicationKeySecret;

        public Builder(Context applicationContext) {
            // Only the application context is kept, so a Builder created from an Activity does not
            // hold that Activity inside the SDK objects it builds.
            this.appContext = applicationContext.getApplicationContext();
        }

        /**
         * Neither value is checked by build; both go as given into DefaultDipHelper.
         */
        public Builder applicationKey(String applicationKey, String applicationKeySecret) {
            this.applicationKey = applicationKey;
            this.applicationKeySecret = applicationKeySecret;
            return this;
        }

        public PaysSdk build() throws Throwable {
            // A missing subscription key fails before any logger, client or locator binding is
            // created.
            if(subscriptionKey == null) {
                throw new IllegalArgumentException("Please provide a subscription key for the EML API");
            }

            // This one logger instance is both bound in the locator and passed explicitly to the
            // session manager, the providers and the helpers.
            EmlLogger logger = EmlLogger.build("PAYS_SDK", debug);
            EmlServiceLocator.bind(EmlLogger.class, logger);
            PaysPreferences.DefaultPaysPreferences prefs = new PaysPreferences.DefaultPaysPreferences(appContext);
            final EmlApiConfig config = new PaysApiConfig();
            // Dates are parsed and written in the API config's format, and this single Gson serves
            // the Retrofit converters, the error handler and the PIN helper.
            Gson gson = new GsonBuilder()
                    .setDateFormat(config.getDateFormat())
                    .create();
            final EmlLocales locales = EmlLocales.build(appContext);
            final EmlApiInterceptor emlApiInterceptor = EmlApiInterceptor.build(subscriptionKey,
                    locales, debug);
            // 5 * 1024 * 1024 = 5,242,880 bytes of on-disk response cache under the app cache
            // directory. The same Cache object goes to SessionManager and to the HTTP client, so
            // both act on one store.
            Cache cache = new Cache(new File(appContext.getCacheDir(), "HttpCache"),
                    5 * 1024 * 1024 /* 5MB */);
            SessionManager sessionManager = new SessionManager(emlApiInterceptor, cache, logger);
            OkHttpClient.Builder clientBuilder = new OkHttpClient()
                    .newBuilder()
                    .cache(cache)
                    .addInterceptor(emlApiInterceptor)
                    .connectTimeout(config.getConnectTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .readTimeout(config.getReadTimeoutMillis(), TimeUnit.MILLISECONDS);
            // OkHttp runs application interceptors in the order they were added. The body logger
            // therefore sees requests after emlApiInterceptor has handled them, and sees responses
            // before it does.
            if(debug) {
                HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
                httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                clientBuilder.addInterceptor(httpLoggingInterceptor);
            }

            // The base URL is chosen by the environment int, which is 0 when environment() was
            // never called. Both converter factories use the configured Gson, and Retrofit
            // consults converter factories in the order they were added.
            EmlApi emlApi = new Retrofit.Builder()
                    .baseUrl(config.getBaseUrl(environment))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(new EmlConverterFactory(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(EmlApi.class);
            EmlServiceLocator.bind(EmlApi.class, emlApi);


            // Network work is scheduled on the io scheduler and results are observed on the
            // Android main thread. The same pair is handed to every provider and helper below.
            Scheduler mainScheduler = AndroidSchedulers.mainThread();
            Scheduler ioScheduler = Schedulers.io();
            final EmlApiErrorHandler errorHandler = EmlApiErrorHandler.build(gson,
                    sessionManager);

            // Keyed by PAY_GOOGLE and PAY_SAMSUNG, so it holds at most two managers: the Google
            // one always, and the Samsung one only when a service id was given.
            Map<Integer, CardWalletManager> cardWalletManagers = new HashMap<>(2);
            if(samsungServiceId != null) {
                SamsungPayApi samsungPayApi;
                // SamsungPayApi.create is used only on API level 22 (LOLLIPOP_MR1) and above.
                // Older devices get UnsupportedSamsungPayApi, which receives true when the
                // manufacturer string, compared case-insensitively, is not samsung.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    samsungPayApi = SamsungPayApi.create(samsungServiceId, appContext,
                            emlApi, ioScheduler, mainScheduler, errorHandler, logger);
                } else {
                    boolean isSamsungDevice = Build.MANUFACTURER.equalsIgnoreCase("samsung");
                    samsungPayApi = new SamsungPayApi.UnsupportedSamsungPayApi(appContext, !isSamsungDevice);
                }
                CardWalletManager.SamsungCardWalletManager cardWalletManager =
                        new CardWalletManager.SamsungCardWalletManager(appContext, samsungPayApi);
                EmlServiceLocator.bind(CardWalletManager.SamsungCardWalletManager.class,
                        cardWalletManager);
                cardWalletManagers.put(PAY_SAMSUNG, cardWalletManager);
            }
            // Unlike the Samsung path, the Google provider is created without any configuration
            // check or API level check.
            GooglePayProvider googlePayProvider = GooglePayProvider.create(appContext, emlApi,
                    ioScheduler, mainScheduler, errorHandler, logger);
            CardWalletManager.GoogleCardWalletManager cardWalletManager =
                    new CardWalletManager.GoogleCardWalletManager(appContext, googlePayProvider);
            EmlServiceLocator.bind(CardWalletManager.GoogleCardWalletManager.class, cardWalletManager);
            cardWalletManagers.put(PAY_GOOGLE, cardWalletManager);

            final EmlDevices.DefaultEmlDevices emlDevices = new EmlDevices.DefaultEmlDevices(prefs);
            // DipHelper receives the application key pair as set on the builder, plus its own
            // SecureRandom instance.
            final DipHelper.DefaultDipHelper dipHelper = new DipHelper.DefaultDipHelper(appContext, emlApi,
                    ioScheduler, mainScheduler, errorHandler, logger, applicationKey,
                    applicationKeySecret, new SecureRandom());
            // The PIN helper gets emlDevices, which wraps the prefs created above, together with
            // the environment int used for the base URL.
            final PinHelper pinHelper = PinHelper.DefaultPinHelper.create(appContext, emlApi,
                    ioScheduler, mainScheduler, errorHandler, logger, emlDevices, gson,
                    environment);

            // The API version reported by the SDK comes from PaysApiConfig, not from anything set
            // on the builder.
            return new DefaultPaysSdk(emlApi, config.getApiVersion(), ioScheduler, mainScheduler,
                    errorHandler, sessionManager, cardWalletManagers, dipHelper, pinHelper,
                    logger, emlDevices);
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder environment(int emlEnvironment) {
            this.environment = emlEnvironment;
            return this;
        }

        public Builder samsungServiceId(String serviceId) {
            this.samsungServiceId = serviceId;
            return this;
        }

        public Builder subscriptionKey(String subKey) {
            this.subscriptionKey = subKey;
            return this;
        }
    }

    /**
     * PayProvider, PayStatus and PayResolution have SOURCE retention, so their value sets are
     * checked only at compile or lint time. At runtime any int can reach the wallet methods.
     */
    int PAY_GOOGLE = 1;
    int PAY_SAMSUNG = 2;
    @IntDef({PAY_GOOGLE, PAY_SAMSUNG})
    @Retention(RetentionPolicy.SOURCE)
    @interface PayProvider {}

    int STATUS_UNINITIALIZED = -1;
    int STATUS_UNAVAILABLE = 0;
    int STATUS_AVAILABLE = 1;
    /**
     * Marked deprecated, but value 2 is still listed in PayStatus, so annotated code still accepts
     * it.
     */
    @Deprecated
    int STATUS_CANCELLED = 2;
    int STATUS_ADDED = 3;
    int STATUS_VERIFICATION_REQUIRED = 4;
    @IntDef({STATUS_UNINITIALIZED, STATUS_UNAVAILABLE, STATUS_AVAILABLE, STATUS_CANCELLED, STATUS_ADDED,
            STATUS_VERIFICATION_REQUIRED})
    @Retention(RetentionPolicy.SOURCE)
    @interface PayStatus {}

    int RESOLUTION_NONE = 0;
    int RESOLUTION_UPDATE_WALLET = 1;
    int RESOLUTION_SETUP_WALLET = 2;
    int RESOLUTION_CUSTOM = 3;
    int RESOLUTION_RETRY = 4;
    @IntDef({RESOLUTION_NONE, RESOLUTION_UPDATE_WALLET, RESOLUTION_SETUP_WALLET,
            RESOLUTION_CUSTOM, RESOLUTION_RETRY})
    @Retention(RetentionPolicy.SOURCE)
    @interface PayResolution {}
}
