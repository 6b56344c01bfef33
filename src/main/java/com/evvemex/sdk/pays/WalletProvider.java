package com.evvemex.sdk.pays;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.common.entity.CardEntity;
import com.evvemex.sdk.common.exception.EmlApiException;
import com.evvemex.sdk.pays.model.TokenModel;
import com.evvemex.sdk.pays.model.WalletReferenceModel;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Shared wallet flow: active wallet check, then reference lookup and token status checks, reduced
 * to one PaysSdk STATUS_ value. Provider ids other than PAY_GOOGLE and PAY_SAMSUNG get the name
 * UnknownPay and an empty wallet id.
 */
abstract class WalletProvider extends ApiRequestBase implements PaysApi {
    /**
     * Static, so a running reference request is shared by every provider instance of the same
     * wallet. The key is the wallet id and the external account id, as the result's enabled flag
     * belongs to one wallet.
     */
    private static final ConcurrentMap<String, Single<WalletReferences>> tokenCache = new ConcurrentHashMap<>();
    protected AddCardResultListener addCardListener;

    private final String providerName;

    public WalletProvider(EmlApi eml, Scheduler apiScheduler, Scheduler uiScheduler, EmlApiErrorHandler apiErrorHandler, EmlLogger logger) {
        super(eml, apiScheduler, uiScheduler, apiErrorHandler, logger);

        String providerName;
        // getProviderId runs during super construction, so implementations must not read subclass
        // fields.
        if (getProviderId() == PaysSdk.PAY_GOOGLE) {
            providerName = "GooglePay";
        } else if (getProviderId() == PaysSdk.PAY_SAMSUNG) {
            providerName = "SamsungPay";
        } else {
            providerName = "UnknownPay";
        }

        this.providerName = providerName;
    }

    @Override
    public void setAddCardResultListener(AddCardResultListener listener) {
        addCardListener = listener;
    }

    @Override
    public Single<Integer> prepareCardForPayment(CardWalletManager.CardState state) {
        return getWalletStatus()
                .doOnSuccess(this::refreshDebugState)
                .flatMap((walletStatus) -> handleWalletStatus(state, walletStatus));
    }

    protected abstract int getProviderId();

    @Override
    public Completable addCardToWallet(CardEntity entity, String displayName) {
        return fetchTokenForCard(entity, displayName)
                .flatMapCompletable(this::addTokenToWallet);
    }

    private Single<Integer> handleWalletStatus(CardWalletManager.CardState state, int walletStatus) {
        // An unavailable wallet is passed on as the status and skips all token checks.
        if (walletStatus == PaysSdk.STATUS_UNAVAILABLE) {
            return Single.just(walletStatus);
        }

        // The card's stored reference is checked first. STATUS_ADDED or
        // STATUS_VERIFICATION_REQUIRED is final. Any other result, such as STATUS_AVAILABLE when
        // no token was found, leads to fetching the account's references from the server.
        return checkWalletState(state)
                .flatMap(
                        (cardStatus) -> cardStatus != PaysSdk.STATUS_ADDED
                                && cardStatus != PaysSdk.STATUS_VERIFICATION_REQUIRED
                        ? syncCard(state)
                        : Single.just(cardStatus)
                );
    }

    private void refreshDebugState(Integer walletStatus) {
        if (walletStatus != PaysSdk.STATUS_UNAVAILABLE && isDebugBuild()) {
            logHardwareId();
        }
    }

    private Single<Integer> checkWalletState(CardWalletManager.CardState state) {
        return state.getWalletReferences()
                .flatMap(this::checkExistingTokens)
                .flatMap((token) -> resolveTokenState(state, token));
    }

    private Single<Integer> syncCard(CardWalletManager.CardState state) {
        return getCachedTokens(state.getEntity())
                .flatMap((walletState) -> {
                    // When this wallet is not among the enabled wallets, the status is
                    // STATUS_UNAVAILABLE and no token is checked.
                    if (walletState.isWalletEnabled()) {
                        return
                                // single: references that belong to this provider
                                Single.fromCallable(() -> filterProviderReferences(walletState.getReferences()))
                                        // single: check status of existing tokens
                                        .flatMap((tokens) -> checkExistingTokens(tokens))
                                        .flatMap((token) -> resolveTokenState(state, token));
                    }
                    return Single.just(PaysSdk.STATUS_UNAVAILABLE);
                });
    }

    private Single<Integer> resolveTokenState(CardWalletManager.CardState state, Token token) {
        return Single.fromCallable(() -> {
            // The reference is overwritten with the token's value before the status is chosen. No
            // value gives STATUS_AVAILABLE, a flagged token STATUS_VERIFICATION_REQUIRED, and any
            // other token STATUS_ADDED.
            state.setWalletReference(token.getValue());

            if (!token.hasValue()) {
                return PaysSdk.STATUS_AVAILABLE;
            }

            if (token.isFlagged()) {
                return PaysSdk.STATUS_VERIFICATION_REQUIRED;
            }

            return PaysSdk.STATUS_ADDED;
        });
    }

    private Single<Token> checkExistingTokens(List<String> tokens) {
        // An empty list skips the provider call and yields an empty token, which later maps to
        // STATUS_AVAILABLE.
        if (tokens.isEmpty()) {
            return Single.fromCallable(() -> {
                logDebug("Ready");
                return Token.empty();
            });
        }

        return checkTokenStatuses(tokens);
    }

    protected abstract Single<Token> checkTokenStatuses(List<String> tokens);

    private Single<TokenModel> fetchTokenForCard(CardEntity entity, String displayName) {
        final String companyId = entity.getCompanyId();
        final String accountId = entity.getExternalAccountId();
        final String processor = entity.getProcessor();

        // The display name is attached to the response locally and is not part of the request.
        return processResponse(api.getWalletToken(getWalletId(), companyId, accountId, processor))
                .map(tokenResponse -> {
                    tokenResponse.setDisplayName(displayName);
                    return tokenResponse;
                });
    }

    protected abstract Completable addTokenToWallet(TokenModel model);

    /**
     * STATUS_AVAILABLE when the device wallet is ready, STATUS_UNAVAILABLE when it is not
     * supported; any other state is an error.
     */
    protected abstract Single<Integer> getWalletStatus();

    /**
     * Keeps only references marked for this provider, in their original order.
     */
    private List<String> filterProviderReferences(List<WalletReferenceModel> references) {
        final List<String> filteredReferences = new ArrayList<>();

        for (WalletReferenceModel reference : references) {
            if (!reference.isProvider(getProviderId())) {
                continue;
            }

            filteredReferences.add(reference.getReference());
        }

        return filteredReferences;
    }

    void logDebug(String message) {
        logger.d(providerName + ": " + message);
    }

    void logError(String message) {
        logger.e(providerName + ": " + message);
    }

    protected abstract void logHardwareId();

    private boolean isDebugBuild() {
        return logger.isDebug();
    }

    private String getWalletId() {
        switch (getProviderId()) {
            case PaysSdk.PAY_GOOGLE:
                return "google";
            case PaysSdk.PAY_SAMSUNG:
                return "samsung";
        }

        // Unknown provider ids still use this empty id, both in the enabled-wallets check and in
        // the token request.
        return "";
    }

    private Single<WalletReferences> getCachedTokens(CardEntity entity) {
        final String companyId = entity.getCompanyId();
        final String accountId = entity.getExternalAccountId();
        final String processor = entity.getProcessor();
        final String cacheKey = getWalletId() + ":" + accountId;

        // The map holds only requests that are still running. Once a request terminates, the next
        // call starts a fresh one, so results are not reused across syncs.
        Single<WalletReferences> tokenRequest = tokenCache.get(cacheKey);

        if (tokenRequest == null) {
            tokenRequest = processResponse(api.getWalletReferences(companyId, accountId, processor))
                    .map((walletListResponse) -> {
                        // A null enabled-wallets list counts as every wallet being enabled.
                        boolean containsThisWalletId = walletListResponse.getEnabledWallets() == null
                                || walletListResponse.getEnabledWallets().contains(getWalletId());
                        return new WalletReferences(walletListResponse.getTokens(), containsThisWalletId);
                    })
                    .onErrorResumeNext((t) -> {
                        // Only status 500 is recovered here, marked with true as if this wallet
                        // were enabled. Every other error is passed on.
                        if (t instanceof EmlApiException && 500 == ((EmlApiException) t).getStatusCode()) {
                            // a 500 response is treated as an empty reference list
                            return Single.just(new WalletReferences(Collections.emptyList(), true));
                        }

                        return Single.error(t);
                    })
                    // drop the request from the cache once it has finished
                    .doAfterTerminate(() -> {
                        tokenCache.remove(cacheKey);
                    })
                    // share one result between all subscribers of the pending request
                    .cache();

            tokenCache.put(cacheKey, tokenRequest);
        }

        return tokenRequest;
    }
}
