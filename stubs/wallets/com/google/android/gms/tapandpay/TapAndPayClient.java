// Stand-in for the client of Google's TapAndPay device wallet SDK, which no registry serves. It
// keeps one in-memory device wallet per process, shared by every client.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device wallet: whether it has an active wallet (and its id), its tokens (reference -> state,
 * selected) and the data-changed listeners, which are called on the main looper after each change.
 * <p>
 * createWallet, pushTokenize and tokenize answer the calling activity the way the device does,
 * through an activity result. The stand-in cannot call the activity's onActivityResult, so it keeps
 * that result for takePendingResult: RESULT_OK, or RESULT_CANCELED when there is no active wallet
 * (or, for tokenize, no such token). The result data of pushTokenize and tokenize carries the
 * token reference under {@link TapAndPay#EXTRA_ISSUER_TOKEN_ID} ("extra_issuer_token_id");
 * createWallet's has none. A pushed token's reference is
 * {@code UUID.nameUUIDFromBytes(opaquePaymentCard).toString()}; it becomes active (state 5), and
 * selected when no other token is.
 * <p>
 * Test control: reset, setActiveWallet, setTokenState, setServiceAvailable, takePendingResult.
 */
public class TapAndPayClient {
    private static final int TOKEN_STATE_ACTIVE = 5;
    private static final String HARDWARE_ID = UUID.randomUUID().toString();
    private static final Map<String, Token> tokens = new LinkedHashMap<>();
    private static final List<TapAndPay.DataChangedListener> listeners = new CopyOnWriteArrayList<>();
    private static String walletId;
    private static boolean serviceAvailable = true;
    private static ActivityResult pendingResult;

    TapAndPayClient() {
    }

    public Task<String> getActiveWalletId() {
        synchronized (TapAndPayClient.class) {
            return walletId != null ? Tasks.forResult(walletId) : noActiveWallet();
        }
    }

    public Task<String> getStableHardwareId() {
        synchronized (TapAndPayClient.class) {
            return serviceAvailable ? Tasks.forResult(HARDWARE_ID) : Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.API_NOT_CONNECTED, "Wallet service unavailable")));
        }
    }

    public Task<TokenStatus> getTokenStatus(int tokenServiceProvider, String tokenReference) {
        synchronized (TapAndPayClient.class) {
            if (walletId == null) {
                return noActiveWallet();
            }
            final Token token = tokens.get(tokenReference);
            if (token == null) {
                return Tasks.forException(new ApiException(new Status(
                        TapAndPayStatusCodes.TAP_AND_PAY_TOKEN_NOT_FOUND, "Token not found")));
            }
            return Tasks.forResult(new TokenStatus(token.state, token.selected));
        }
    }

    public void registerDataChangedListener(TapAndPay.DataChangedListener listener) {
        listeners.add(listener);
    }

    public void createWallet(Activity activity, int requestCode) {
        synchronized (TapAndPayClient.class) {
            pendingResult = new ActivityResult(requestCode, Activity.RESULT_OK, new Intent());
            if (walletId != null) {
                return;
            }
            walletId = UUID.randomUUID().toString();
        }
        notifyDataChanged();
    }

    public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        final String reference = UUID.nameUUIDFromBytes(request.getOpaquePaymentCard()).toString();
        synchronized (TapAndPayClient.class) {
            if (walletId == null) {
                pendingResult = new ActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                return;
            }
            putToken(reference, TOKEN_STATE_ACTIVE);
            pendingResult = new ActivityResult(requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID, reference));
        }
        notifyDataChanged();
    }

    public void tokenize(Activity activity, String tokenReference, int tokenServiceProvider,
                         String displayName, int network, int requestCode) {
        synchronized (TapAndPayClient.class) {
            final Token token = walletId == null ? null : tokens.get(tokenReference);
            if (token == null) {
                pendingResult = new ActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                return;
            }
            token.state = TOKEN_STATE_ACTIVE;
            pendingResult = new ActivityResult(requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID, tokenReference));
        }
        notifyDataChanged();
    }

    /** Test control: a device with no wallet, no tokens, no listeners and no pending result. */
    public static synchronized void reset() {
        walletId = null;
        serviceAvailable = true;
        tokens.clear();
        listeners.clear();
        pendingResult = null;
    }

    /** Test control: creates the active wallet, or removes it together with its tokens. */
    public static void setActiveWallet(boolean active) {
        synchronized (TapAndPayClient.class) {
            if (!active) {
                walletId = null;
                tokens.clear();
            } else if (walletId == null) {
                walletId = UUID.randomUUID().toString();
            }
        }
        notifyDataChanged();
    }

    /** Test control: sets the state of a token of the active wallet, adding it when missing. */
    public static void setTokenState(String tokenReference, int state) {
        synchronized (TapAndPayClient.class) {
            if (walletId == null) {
                throw new IllegalStateException("no active wallet");
            }
            putToken(tokenReference, state);
        }
        notifyDataChanged();
    }

    /** Test control: whether the wallet service answers getStableHardwareId. */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** Test control: the activity result the device owes the last caller, once; null if none. */
    public static synchronized ActivityResult takePendingResult() {
        final ActivityResult result = pendingResult;
        pendingResult = null;
        return result;
    }

    private static void putToken(String reference, int state) {
        Token token = tokens.get(reference);
        if (token == null) {
            boolean anySelected = false;
            for (Token other : tokens.values()) {
                anySelected |= other.selected;
            }
            token = new Token(!anySelected);
            tokens.put(reference, token);
        }
        token.state = state;
    }

    private static <T> Task<T> noActiveWallet() {
        return Tasks.forException(new ApiException(new Status(
                TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET, "No active wallet")));
    }

    private static void notifyDataChanged() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        for (TapAndPay.DataChangedListener listener : listeners) {
            mainHandler.post(listener::onDataChanged);
        }
    }

    private static final class Token {
        private final boolean selected;
        private int state;

        private Token(boolean selected) {
            this.selected = selected;
        }
    }

    /** An activity result owed to the caller of createWallet, pushTokenize or tokenize. */
    public static final class ActivityResult {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
