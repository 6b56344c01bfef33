/*
 * Sets up each test with a started issuer server that accepts USER_TOKEN and holds one account
 * matching card, plus a PaysSdk built with the server's subscription key but not yet logged in.
 * Subclasses call login to set the token and use the two await overloads to wait for results
 * delivered on the paused main looper. stopServer drains pending work before the server stops.
 * TestCard carries the ids that link the SDK's calls to that account.
 */
package com.evvemex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvemex.sdk.common.entity.CardEntity;
import com.evvemex.sdk.pays.PaysSdk;
import com.evvemex.stubs.api.IssuerApiServer;
import com.evvemex.stubs.api.IssuerState;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Pays SDK built as an app builds it, against the API stand-in holding one account. */
@RunWith(RobolectricTestRunner.class)
public abstract class PaysTestBase {
    /**
     * Added to the server's accepted tokens in startPays; removing it there makes the SDK's calls
     * unauthorized.
     */
    protected static final String USER_TOKEN = "user-token";

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and state.
     */
    protected final IssuerApiServer server = new IssuerApiServer();
    protected final CardEntity card = new TestCard("cid-1", "eaid-1", "au");
    protected IssuerState.Account account;
    protected PaysSdk sdk;

    @Before
    public void startPays() throws Throwable {
        server.start();
        server.state.userTokens.add(USER_TOKEN);
        // The account is keyed by the card's company id, external account id and processor, so the
        // SDK's calls for card reach it.
        account = server.state.addAccount(card.getCompanyId(), card.getExternalAccountId(), card.getProcessor());
        sdk = new PaysSdk.Builder(RuntimeEnvironment.getApplication())
                .subscriptionKey(server.state.subscriptionKey)
                .build();
    }

    /**
     * Lets the calls still under way end first: the wallet providers share running reference
     * requests across instances, and one left open would be handed to the next test.
     */
    @After
    public void stopServer() throws Exception {
        // Thirty rounds of idling, each with a 10 ms sleep, give calls still under way at least
        // 300 ms to finish before the server stops.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
    }

    protected void login() throws InterruptedException {
        // Completes once the token is set; whether the server accepts it shows only in isLoggedIn.
        await(sdk.setAuthenticationToken(USER_TOKEN)).assertComplete();
    }

    protected static <T> TestObserver<T> await(Single<T> single) throws InterruptedException {
        return MainLooper.await(single.test());
    }

    protected static TestObserver<Void> await(Completable completable) throws InterruptedException {
        return MainLooper.await(completable.test());
    }

    public static class TestCard implements CardEntity {
        private final String companyId;
        private final String externalAccountId;
        private final String processor;

        public TestCard(String companyId, String externalAccountId, String processor) {
            this.companyId = companyId;
            this.externalAccountId = externalAccountId;
            this.processor = processor;
        }

        @Override
        public String getExternalAccountId() {
            return externalAccountId;
        }

        @Override
        public String getMDESConfigId() {
            // A fixed config id, the same for every card.
            return "mdes-config";
        }

        @Override
        public String getProcessor() {
            return processor;
        }

        @Override
        public String getCompanyId() {
            return companyId;
        }
    }
}
