/*
 * Tests the Samsung wallet path through its own PaysSdk, built with a Samsung service id and
 * logged in, because the base sdk has none. SamsungPay and CardManager hold static wallet state:
 * @Before resets it, and tests set a status and reason, or queue an add failure, before acting.
 * status subscribes to observeWalletStatus and idles until enough values arrive or the stream
 * ends, leaving the caller to assert the exact sequence. addFailing repeats add attempts on one
 * instance and returns the error each one ends the stream with.
 */
package com.evvemex.sdk.pays;

import static com.evvemex.sdk.pays.PaysSdk.PAY_SAMSUNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evvemex.sdk.pays.exception.EmlPayException;
import com.evvemex.testing.MainLooper;
import com.evvemex.testing.PaysTestBase;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;

import io.reactivex.observers.TestObserver;

import java.io.IOException;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SamsungPayTest extends PaysTestBase {
    /**
     * The application context, used to build every instance and to read the expected error
     * strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private PaysSdk pays;

    @Before
    public void buildSamsungPays() throws Throwable {
        // Clears the static wallet state an earlier test left behind.
        SamsungPay.reset();
        pays = samsungPays();
    }

    private PaysSdk samsungPays() throws Throwable {
        PaysSdk built = new PaysSdk.Builder(app)
                .subscriptionKey(server.state.subscriptionKey)
                .samsungServiceId("service-1")
                .build();
        // The token is set on every instance built here, including the restarted one below.
        await(built.setAuthenticationToken(USER_TOKEN)).assertComplete();
        return built;
    }

    /** Idles the main looper until the status stream holds this many values or ends. */
    private TestObserver<Integer> status(PaysSdk sdk, int values) throws InterruptedException {
        TestObserver<Integer> observer = sdk.observeWalletStatus(card, PAY_SAMSUNG).test();
        // A terminal event, reaching the count or ten seconds passing ends the wait, and the
        // observer is returned either way.
        MainLooper.idleUntil(() -> observer.isTerminated() || observer.valueCount() >= values);
        return observer;
    }

    @Test
    public void addCardToWallet_readyWalletWithoutCardBecomesAdded() throws Throwable {
        // The stream emits -1 first and then 1 once the wallet answers.
        TestObserver<Integer> status = status(pays, 2).assertValues(-1, 1);

        await(pays.addCardToWallet(card, PAY_SAMSUNG, "Card")).assertComplete();
        // Idling delivers the value that follows the completed add onto the still-open stream,
        // which ends at 3 without terminating.
        shadowOf(Looper.getMainLooper()).idle();

        status.assertValues(-1, 1, 3).assertNotTerminated();
        assertEquals(1, account.walletTokens.get("samsung").size());
    }

    @Test
    public void presentCardForPayment_paysWithTheAddedCardOnly() throws Throwable {
        status(pays, 2).assertValues(-1, 1);
        // Before any add, paying fails.
        await(pays.presentCardForPayment(card, PAY_SAMSUNG)).assertError(Exception.class);

        await(pays.addCardToWallet(card, PAY_SAMSUNG, "Card")).assertComplete();
        shadowOf(Looper.getMainLooper()).idle();

        // Another app start finds the card through the issuer's wallet references.
        PaysSdk restarted = samsungPays();
        // The restarted stream goes from -1 straight to 3, with no 1 in between.
        status(restarted, 2).assertValues(-1, 3);
        await(restarted.presentCardForPayment(card, PAY_SAMSUNG)).assertComplete();
    }

    @Test
    public void resolveWalletError_setupNeededOpensSetupThenAsksForRetry() throws Throwable {
        // With status 1 and reason -356, the stream emits -1 and then errors with
        // RESOLUTION_SETUP_WALLET and the setup message, so status(pays, 2) stops on the error
        // with a single value.
        SamsungPay.setStatus(1, -356);
        EmlPayException setup = (EmlPayException) status(pays, 2).assertValue(-1).errors().get(0);
        assertEquals(PaysSdk.RESOLUTION_SETUP_WALLET, setup.getResolution());
        assertEquals(app.getString(R.string.emlSdkErrorSamsungSetup), setup.getMessage());

        TestObserver<Integer> resolved = MainLooper.await(
                pays.resolveWalletError(card, PAY_SAMSUNG, setup.getResolution()).test());
        // Resolving the setup returns no status; it errors asking for RESOLUTION_RETRY, and a
        // fresh subscription then reads -1, 1.
        assertEquals(PaysSdk.RESOLUTION_RETRY, ((EmlPayException) resolved.errors().get(0)).getResolution());

        status(pays, 2).assertValues(-1, 1);
    }

    @Test
    public void observeWalletStatus_unsupportedIsUnavailableAndUpdateNeedsResolution() throws Throwable {
        SamsungPay.setStatus(1, -357);
        assertEquals(PaysSdk.RESOLUTION_UPDATE_WALLET,
                ((EmlPayException) status(pays, 2).errors().get(0)).getResolution());

        // The second subscription reads status 0 with reason -1 and emits -1, 0 with no error.
        SamsungPay.setStatus(0, -1);
        status(pays, 2).assertValues(-1, 0);
    }

    @Test
    public void observeWalletStatus_eachWalletReadsItsOwnIssuerEnablement() throws Throwable {
        // TapAndPayClient state is static and this class's @Before leaves it alone, so it is reset
        // here before its wallet is made active.
        TapAndPayClient.reset();
        TapAndPayClient.setActiveWallet(true);
        account.enabledWallets = Collections.singletonList("samsung");
        TestObserver<Integer> google = pays.observeWalletStatus(card, PaysSdk.PAY_GOOGLE).test();
        status(pays, 2).assertValues(-1, 1);
        MainLooper.idleUntil(() -> google.valueCount() >= 2);
        // With "samsung" as the only enabled wallet, the Samsung stream reaches 1, while the
        // Google stream from the same instance stops at 0.
        google.assertValues(-1, 0);
    }

    @Test
    public void addCardToWallet_walletFailuresReachTheStatusStream() throws Throwable {
        assertEquals(app.getString(R.string.emlSdkErrorSamsungMaxCards), addFailing(-1, -506).getMessage());
        assertEquals(app.getString(R.string.emlSdkErrorSamsungExisting), addFailing(-1, -500).getMessage());
        assertEquals(app.getString(R.string.emlSdkErrorSamsungUnknown), addFailing(-1, -1).getMessage());
        // These statuses end the stream with an IOException rather than an EmlPayException
        // carrying a message.
        assertTrue(addFailing(-21, 0) instanceof IOException);
        assertTrue(addFailing(-103, 0) instanceof IOException);
        // A cancellation is no failure: the card stays available.
        assertNull(addFailing(-7, 0));
    }

    /** The error the status stream ends with when the wallet refuses the card, else null. */
    private Throwable addFailing(int status, int reason) throws Throwable {
        TestObserver<Integer> observer = status(pays, 2).assertValues(-1, 1);
        // The failure applies to the next add only. The add Completable still completes, and the
        // failure shows up on the status stream instead.
        CardManager.failNextAddCard(status, reason);
        await(pays.addCardToWallet(card, PAY_SAMSUNG, "Card")).assertComplete();
        shadowOf(Looper.getMainLooper()).idle();
        // No error means the stream kept its values -1, 1, so the card stayed available.
        if (observer.errorCount() == 0) {
            observer.assertValues(-1, 1);
            return null;
        }
        return observer.errors().get(0);
    }
}
