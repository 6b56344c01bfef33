/*
 * Keeps one CardState per card, keyed by external account id, and exposes each state's status
 * subject as an Observable of PaysSdk status values. Subscribing to that Observable starts
 * paysApi.prepareCardForPayment, and its result or error is pushed into the subject. Add-card
 * outcomes from the PaysApi listener are posted through a Handler and routed to the matching
 * state. Every public operation except observeStatus looks the state up and fails when it was
 * never created, so observeStatus has to be called for a card first. The Google subclass re-runs
 * the check for cards with a wallet reference whenever wallet data changes.
 */
package com.evvemex.sdk.pays;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvemex.sdk.common.entity.CardEntity;
import com.google.android.gms.tapandpay.TapAndPay;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

abstract class CardWalletManager {
    private final Context context;
    protected final PaysApi paysApi;
    /**
     * Entries are added only by getOrCreateCardState and nothing here removes them, so a card
     * keeps the same state, subject included, for the manager's lifetime.
     */
    protected final LinkedHashMap<String, CardState> cardStates = new LinkedHashMap<>();

    public CardWalletManager(Context context, PaysApi paysApi, final Handler resultDispatcher) {
        this.context = context;
        this.paysApi = paysApi;

        // Results are posted to resultDispatcher, so subject updates happen on that handler's
        // thread; callbacks for an account without a state are dropped.
        paysApi.setAddCardResultListener(new PaysApi.AddCardResultListener() {
            @Override
            public void onCardAdded(String accountId, String reference) {
                resultDispatcher.post(() -> {
                    final CardState state = cardStates.get(accountId);

                    if (state != null) {
                        state.onWalletReferenceAdded(reference);
                    }
                });
            }

            @Override
            public void onCardAddFailed(String accountId, Throwable error) {
                resultDispatcher.post(() -> {
                    final CardState state = cardStates.get(accountId);

                    if (state != null) {
                        // With playWhenReady true and no observer, the failure is held for the
                        // next observe() instead of being lost.
                        state.emitError(error, true);
                    }
                });
            }

            @Override
            public void onStatusRefresh(String accountId) {
                resultDispatcher.post(() -> {
                    final CardState state = cardStates.get(accountId);

                    if (state != null) {
                        // Lets observers see the current status again without a new wallet check.
                        state.replayStatus();
                    }
                });
            }
        });
    }

    private Single<CardState> getCardStateOrError(CardEntity entity) {
        // The lookup runs at subscription, not when the Single is built, so a state created in
        // between is still found.
        return Single.fromCallable(() -> {
            final CardState state = cardStates.get(entity.getExternalAccountId());

            if (state == null) {
                throw new IllegalStateException(context.getString(R.string.emlSdkErrorNoState));
            }

            return state;
        });
    }

    private CardState getOrCreateCardState(CardEntity entity) {
        CardState state = cardStates.get(entity.getExternalAccountId());

        if (state == null) {
            state = new CardState(entity);
            cardStates.put(entity.getExternalAccountId(), state);
        }

        return state;
    }

    static class GoogleCardWalletManager extends CardWalletManager implements TapAndPay.DataChangedListener {

        public GoogleCardWalletManager(Context context, GooglePayProvider provider) {
            // A main-looper handler, so add-card results reach the card states on the main thread.
            super(context, provider, new Handler(Looper.getMainLooper()));
            provider.registerDataChangedListener(this);
        }

        protected GooglePayProvider getPaysApi() {
            return (GooglePayProvider) paysApi;
        }

        @Override
        public void onDataChanged() {
            // Only cards with a known reference are rechecked; subscribeToWallet does nothing
            // while a previous check is still subscribed, so a running check is not restarted.
            for (CardState state : cardStates.values()) {
                if (state.hasWalletReference()) {
                    state.subscribeToWallet();
                }
            }
        }
    }

    static class SamsungCardWalletManager extends CardWalletManager {

        public SamsungCardWalletManager(Context context, SamsungPayApi paysApi) {
            super(context, paysApi, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Inner, not static, so its wallet checks go through the enclosing manager's paysApi.
     */
    class CardState {

        private final CardEntity entity;

        /**
         * Holds at most one error; a newer one replaces an older one that no observe() has taken
         * yet.
         */
        private volatile AtomicReference<Throwable> pendingError;

        private volatile String walletReference;
        private volatile BehaviorSubject<Integer> statusSubject;
        private volatile Disposable subscription = null;

        public CardState(CardEntity entity) {
            this.entity = entity;

            this.pendingError = new AtomicReference<>();
        }

        /**
         * A terminated subject cannot emit again, so a fresh one replaces it, starting at
         * STATUS_UNINITIALIZED before any check has run.
         */
        private void ensureSubject() {
            if (statusSubject == null || statusSubject.hasThrowable() || statusSubject.hasComplete()) {
                statusSubject = BehaviorSubject.createDefault(PaysSdk.STATUS_UNINITIALIZED);
            }
        }

        public CardEntity getEntity() {
            return entity;
        }

        String getWalletReference() {
            return walletReference;
        }

        Single<List<String>> getWalletReferences() {
            // The reference is read when this is called, giving a list of zero or one items.
            return Single.just(walletReference == null
                    ? Collections.emptyList()
                    : Collections.singletonList(walletReference));
        }

        public Observable<Integer> observe() {
            ensureSubject();

            // getAndSet clears the held error, so only one observe() call receives it, and that
            // call skips the wallet check.
            final Throwable err = pendingError.getAndSet(null);

            if (err != null) {
                return Observable.error(err);
            }

            // share() lets all subscribers of this returned Observable use one upstream
            // subscription: the first starts the wallet check, and disposal by the last disposes
            // it.
            return statusSubject
                    .doOnSubscribe((d) -> subscribeToWallet())
                    .doOnDispose(() -> {
                        if (subscription != null) {
                            subscription.dispose();
                        }
                    })
                    .share();
        }

        boolean hasWalletReference() {
            return walletReference != null;
        }

        void replayStatus() {
            // Skips when no subject exists yet or it has terminated, since a terminated subject
            // cannot emit.
            if (statusSubject == null || statusSubject.hasComplete() || statusSubject.hasThrowable() || !statusSubject.hasValue()) {
                return;
            }

            final Integer value = statusSubject.getValue();
            if (value != null) {
                // BehaviorSubject delivers the same value again to its current observers.
                statusSubject.onNext(value);
            }
        }

        void setWalletReference(String newReference) {
            this.walletReference = newReference;
        }

        private void subscribeToWallet() {
            // Only one prepareCardForPayment runs per card; a new one starts once the previous
            // subscription has finished or was disposed.
            if (subscription == null || subscription.isDisposed()) {
                subscription = paysApi.prepareCardForPayment(this)
                        .subscribe(this::emitStatus, (err) -> emitError(err, false));
            }
        }

        void onWalletReferenceAdded(String token) {
            // Sets STATUS_ADDED directly, without another wallet check.
            setWalletReference(token);
            emitStatus(PaysSdk.STATUS_ADDED);
        }

        void emitStatus(int status) {
            // A status arriving after the subject terminated, or before any observe(), is dropped.
            if (statusSubject == null || statusSubject.hasComplete() || statusSubject.hasThrowable()) {
                return;
            }

            statusSubject.onNext(status);
        }

        void emitError(Throwable err, boolean playWhenReady) {
            if (statusSubject == null || statusSubject.hasComplete() || statusSubject.hasThrowable()) {
                return;
            }

            // without observers the error is kept for the next observe() call
            if (playWhenReady && !statusSubject.hasObservers()) {
                pendingError.set(err);
            } else {
                // With observers present, or for a wallet-check failure, the error terminates this
                // subject.
                statusSubject.onError(err);
            }
        }
    }

    public Observable<Integer> observeStatus(CardEntity entity) {
        // The only entry point that creates a state.
        return getOrCreateCardState(entity)
                .observe();
    }

    public Completable presentCardForPayment(CardEntity entity) {
        // Fails with IllegalStateException before reaching the provider when the card has no
        // state.
        return getCardStateOrError(entity)
                .flatMapCompletable((state) -> paysApi.presentCardForPayment(state));
    }

    public Observable<Integer> resolveWalletError(CardEntity entity, int resolution) {
        // RESOLUTION_RETRY needs no wallet activity. observeStatus(entity) inside the lambda is
        // called before the wallet activity finishes, but its observable is subscribed only after
        // startWalletActivity completes.
        if (resolution == PaysSdk.RESOLUTION_RETRY) {
            return observeStatus(entity);
        } else {
            return getCardStateOrError(entity)
                    .flatMapObservable((state) -> paysApi
                            .startWalletActivity(resolution)
                            .andThen(observeStatus(entity))
                    );
        }
    }

    public Completable startAddCard(CardEntity entity, String displayName) {
        // Google Pay rejects this call when the state has no wallet reference; a wallet check sets
        // one when it finds a token.
        return getCardStateOrError(entity)
                .flatMapCompletable((state) -> paysApi.addCardToWalletManually(state, displayName));
    }

    public Completable addCardWithName(CardEntity entity, String customName) {
        // The state lookup only gates the call; the provider receives the entity and fetches a
        // fresh token for it.
        return getCardStateOrError(entity)
                .flatMapCompletable((state) -> paysApi.addCardToWallet(entity, customName));
    }
}
