/*
 * Drives the Google wallet path of PaysSdk against a device wallet whose state is static in
 * TapAndPayClient, and an issuer account held by the server from PaysTestBase. Each test sets the
 * wallet state first, then logs in and subscribes to observeWalletStatus, then adds, resumes or
 * resolves. Where the wallet would show its own screen, runWalletScreen builds
 * GoogleApiHelperActivity from the started intent and feeds it the result the wallet queued.
 * awaitStatus idles the main looper until the stream's latest value matches, so statuses passed on
 * the way don't fail a test.
 */
package com.evvemex.sdk.pays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvemex.sdk.pays.exception.EmlPayException;
import com.evvemex.testing.MainLooper;
import com.evvemex.testing.PaysTestBase;
import com.google.android.gms.tapandpay.TapAndPayClient;

import io.reactivex.observers.TestObserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GooglePayTest extends PaysTestBase {

    /** The device wallet is static: reset it before the SDK registers its listener. */
    @Before
    @Override
    public void startPays() throws Throwable {
        TapAndPayClient.reset();
        super.startPays();
    }

    /**
     * With no setActiveWallet call after the reset, the status stream ends in an EmlPayException
     * asking for wallet setup. Resolving that through the helper screen brings the new stream to
     * STATUS_AVAILABLE.
     */
    @Test
    public void noActiveWalletAsksForSetupAndResolvingCreatesIt() throws Exception {
        login();
        // MainLooper.await is used here rather than awaitStatus, because this stream is expected
        // to end in an error and awaitStatus asserts that there is none.
        TestObserver<Integer> status = MainLooper.await(sdk.observeWalletStatus(card, PaysSdk.PAY_GOOGLE).test());
        status.assertError(EmlPayException.class);
        assertEquals(PaysSdk.RESOLUTION_SETUP_WALLET, ((EmlPayException) status.errors().get(0)).getResolution());

        // The observer is subscribed before runWalletScreen, which reads the next activity the
        // application started.
        TestObserver<Integer> resolved = sdk.resolveWalletError(card, PaysSdk.PAY_GOOGLE, PaysSdk.RESOLUTION_SETUP_WALLET).test();
        runWalletScreen();
        awaitStatus(resolved, PaysSdk.STATUS_AVAILABLE);
    }

    @Test
    public void addCardPushesTheIssuedTokenToTheWallet() throws Exception {
        TapAndPayClient.setActiveWallet(true);
        login();
        // This stream stays subscribed through the add, so the same observer later ends on
        // STATUS_ADDED.
        TestObserver<Integer> status = sdk.observeWalletStatus(card, PaysSdk.PAY_GOOGLE).test();
        awaitStatus(status, PaysSdk.STATUS_AVAILABLE);

        await(sdk.addCardToWallet(card, PaysSdk.PAY_GOOGLE, "My card")).assertComplete();
        runWalletScreen();
        awaitStatus(status, PaysSdk.STATUS_ADDED);
        // The issuer account keeps issued tokens under the key "google"; one add leaves exactly
        // one entry.
        assertEquals(1, account.walletTokens.get("google").size());
    }

    @Test
    public void tokenNeedingVerificationIsResumed() throws Exception {
        TapAndPayClient.setActiveWallet(true);
        // The issuer already lists a token. The wallet state is set at the name-based UUID of that
        // token's bytes, and the stream then reports STATUS_VERIFICATION_REQUIRED, so the SDK
        // finds the token under that id.
        account.walletTokens.put("google", Collections.singletonList("issued-token"));
        TapAndPayClient.setTokenState(UUID.nameUUIDFromBytes("issued-token".getBytes()).toString(), 3);
        login();
        TestObserver<Integer> status = sdk.observeWalletStatus(card, PaysSdk.PAY_GOOGLE).test();
        awaitStatus(status, PaysSdk.STATUS_VERIFICATION_REQUIRED);

        await(sdk.resumeAddToWallet(card, PaysSdk.PAY_GOOGLE, "My card")).assertComplete();
        runWalletScreen();
        awaitStatus(status, PaysSdk.STATUS_ADDED);
    }

    @Test
    public void walletNotEnabledByIssuerIsUnavailable() throws Exception {
        TapAndPayClient.setActiveWallet(true);
        // The wallet is active, but the issuer enables only "samsung". The Google status is
        // therefore STATUS_UNAVAILABLE rather than a setup error.
        account.enabledWallets = Arrays.asList("samsung");
        login();
        awaitStatus(sdk.observeWalletStatus(card, PaysSdk.PAY_GOOGLE).test(), PaysSdk.STATUS_UNAVAILABLE);
    }

    @Test
    public void debugStatusCheckOutlivesAFailedHardwareIdLookup() throws Throwable {
        TapAndPayClient.setActiveWallet(true);
        // setServiceAvailable(false) makes the hardware id lookup fail; with debug(true) the
        // status still reaches STATUS_AVAILABLE.
        TapAndPayClient.setServiceAvailable(false);
        // Replacing sdk here means that login() and the status call below use this debug build,
        // not the one from startPays.
        sdk = new PaysSdk.Builder(RuntimeEnvironment.getApplication())
                .subscriptionKey(server.state.subscriptionKey).debug(true).build();
        login();
        awaitStatus(sdk.observeWalletStatus(card, PaysSdk.PAY_GOOGLE).test(), PaysSdk.STATUS_AVAILABLE);
    }

    @Test
    public void presentCardForPaymentRefusesOnGooglePay() throws Exception {
        // There is no login and no active wallet, yet presentCardForPayment for PAY_GOOGLE still
        // errors with UnsupportedOperationException.
        sdk.observeWalletStatus(card, PaysSdk.PAY_GOOGLE).test();
        await(sdk.presentCardForPayment(card, PaysSdk.PAY_GOOGLE)).assertError(UnsupportedOperationException.class);
    }

    /** Opens the helper screen the SDK started and hands it the wallet's result, as the device would. */
    private static void runWalletScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(GoogleApiHelperActivity.class, intent).setup().get();
        // takePendingResult returns the result the wallet queued for the helper screen; its
        // request code, result code and data are passed back unchanged.
        TapAndPayClient.ActivityResult result = TapAndPayClient.takePendingResult();
        shadowOf(activity).callOnActivityResult(result.requestCode, result.resultCode, result.data);
        // The helper is expected to finish itself once it has the result.
        assertTrue(activity.isFinishing());
    }

    private static void awaitStatus(TestObserver<Integer> status, int expected) throws InterruptedException {
        // Idles for ten seconds at most; a timeout falls through to the assertions below. For
        // example, values [STATUS_AVAILABLE, STATUS_ADDED] with STATUS_ADDED expected pass, and
        // the reverse order fails.
        MainLooper.idleUntil(() -> lastIs(status.values(), expected));
        status.assertNoErrors();
        // The message lists every value seen, which shows where the stream stopped if the wait
        // timed out.
        assertTrue("statuses " + status.values() + ", expected last " + expected, lastIs(status.values(), expected));
    }

    private static boolean lastIs(List<Integer> values, int expected) {
        // An empty stream counts as not matched. The == unboxes the Integer, so values compare by
        // number, not by identity.
        return !values.isEmpty() && values.get(values.size() - 1) == expected;
    }
}
