/*
 * Checks PaysSdk's account and card calls against the issuer server from PaysTestBase. It reads
 * back both what the SDK returns and what the server recorded: devices, account fields and request
 * URLs. Tests log in, seed the shared account (balance, transactions, activation code), call the
 * SDK and wait through await so that the main looper delivers the results. apiError unwraps the
 * EmlApiException a call fails with. addTransactions and ids give the history tests three dated
 * transactions and their ids in page order. Update hands updateAccountDetails only an email and a
 * mobile number.
 */
package com.evvemex.sdk.pays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.common.emlapi.EmlApiSession;
import com.evvemex.sdk.common.entity.TransactionEntity;
import com.evvemex.sdk.common.entity.TransactionsEntity;
import com.evvemex.sdk.common.exception.EmlApiException;
import com.evvemex.sdk.pays.entity.AccountDetailsEntity;
import com.evvemex.sdk.pays.entity.AccountSummaryEntity;
import com.evvemex.sdk.pays.entity.AddressEntity;
import com.evvemex.sdk.pays.entity.EmlAccountUpdateEntity;
import com.evvemex.sdk.pays.entity.PassportEntity;
import com.evvemex.stubs.api.IssuerState;
import com.evvemex.testing.PaysTestBase;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;

public class PaysSdkTest extends PaysTestBase {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000. Transaction times and the history start date
     * are multiples of it counted from the epoch.
     */
    private static final long DAY = 86_400_000L;

    @Test
    public void buildNeedsASubscriptionKeyAndNamesTheSdk() {
        // Only the subscription key is missing from this builder, so that is what build() refuses.
        assertThrows(IllegalArgumentException.class, () -> new PaysSdk.Builder(RuntimeEnvironment.getApplication()).build());
        assertEquals("3.0.0", sdk.getVersion());
        assertEquals(2, sdk.getApiVersion());
        assertEquals("com.evvemex.sdk.pays", sdk.getIdentifier());
    }

    @Test
    public void loginRegistersTheDeviceAndLogoutUnregistersItAndDropsTheToken() throws Throwable {
        assertFalse(sdk.isLoggedIn());
        login();
        assertTrue(sdk.isLoggedIn());
        // The server keeps registered device ids per user token, and login adds exactly one.
        Set<String> devices = server.state.devices.get(USER_TOKEN);
        assertEquals(1, devices.size());

        await(sdk.logout()).assertComplete();
        assertFalse(sdk.isLoggedIn());
        // Logout removes the whole entry for the token, not just one id.
        assertNull(server.state.devices.get(USER_TOKEN));
        // Later calls carry no token.
        assertEquals(401, apiError(sdk.getAccountSummary(card)).getStatusCode());

        // The device id is kept across builds.
        sdk = new PaysSdk.Builder(RuntimeEnvironment.getApplication()).subscriptionKey(server.state.subscriptionKey).build();
        login();
        // Set equality shows the rebuilt SDK sent the same id rather than a second one.
        assertEquals(devices, server.state.devices.get(USER_TOKEN));
    }

    @Test
    public void historyIsAPageAndTheSimplifiedOneLeavesOutAuthorisations() throws Throwable {
        login();
        addTransactions();

        // The call uses offset 0, limit 2 and no date bounds. Newest first, the transactions t1 <
        // t2 < t3 give [t3, t2], while the total count still reports all 3.
        TransactionsEntity all = await(sdk.getTransactionHistory(card, 0, 2, null, null, true)).values().get(0);
        assertEquals(Arrays.asList("t3", "t2"), ids(all));
        assertEquals(3, all.getTotalCount());
        // Index 1 is t2, whose amount of 12.5 comes back as the base amount.
        assertEquals(12.5, all.getTransactions().get(1).getBaseAmount().getAmount(), 0);

        // t2 is the pending transaction and is dropped here, leaving [t3, t1] with a total of 2;
        // offset 1 with limit 5 then returns just t1.
        TransactionsEntity simplified = await(sdk.getSimplifiedTransactionHistory(card, 1, 5, null, null, true)).values().get(0);
        assertEquals(Collections.singletonList("t1"), ids(simplified));
        assertEquals(2, simplified.getTotalCount());
    }

    @Test
    public void historyQueryCarriesTheCardPageTypeAndDatesInTheApiFormat() throws Throwable {
        login();
        addTransactions();
        // The start is 2 × DAY. t3 at 3 × DAY is on or after it, t2 at 2 × DAY − 1 misses it by
        // one millisecond, and t1 is earlier, so only t3 remains.
        Date from = new Date(2 * DAY);

        TransactionsEntity page = await(sdk.getTransactionHistory(card, 0, 10, from, null, false)).values().get(0);

        assertEquals(Collections.singletonList("t3"), ids(page));
        // The history query is the second request the server recorded; the first is taken and
        // dropped.
        server.takeRequest();
        HttpUrl url = server.takeRequest().getRequestUrl();
        // The pattern accepts any day digit, hour and minute, so it holds under whatever default
        // time zone formats the date. Seconds must be 00, and the offset is a sign followed by
        // four digits.
        assertTrue(url.queryParameter("startDate").matches("1970-01-0\\dT\\d\\d:\\d\\d:00[+-]\\d{4}"));
        // A null end date leaves the parameter out entirely.
        assertNull(url.queryParameter("endDate"));
        // Joining the values checks seven parameters in one assertion. The last argument, false,
        // becomes include=false; offset and limit come from the call; and cid, eaid and p come
        // from the card's company id, external account id and processor.
        assertEquals("all false 0 10 cid-1 eaid-1 au", String.join(" ", url.queryParameter("type"),
                url.queryParameter("include"), url.queryParameter("offset"), url.queryParameter("limit"),
                url.queryParameter("cid"), url.queryParameter("eaid"), url.queryParameter("p")));
    }

    @Test
    public void accountSummaryAndDetailsAreReadAndUpdatesKept() throws Throwable {
        login();
        account.balance = 42.5;

        AccountSummaryEntity summary = await(sdk.getAccountSummary(card)).values().get(0);
        assertEquals("eaid-1", summary.getExternalAccountId());
        // A freshly added account starts out PRE_ACTIVE.
        assertEquals(AccountSummaryEntity.PRE_ACTIVE, summary.getStatus());
        assertEquals(42.5, summary.getBalance().getAmount(), 0);

        AccountDetailsEntity updated = await(sdk.updateAccountDetails(new Update("a@b.example", "0400000000"), card)).values().get(0);
        assertEquals("a@b.example", updated.getEmail());
        // The email is null in this update, yet the read below still shows the first email, so a
        // null field leaves the stored value as it was.
        await(sdk.updateAccountDetails(new Update(null, "0411111111"), card));

        // Only the second argument differs between these reads: false leaves the balance null, and
        // true fills it from the account.
        AccountDetailsEntity withoutBalance = await(sdk.getAccountDetails(card, false, false)).values().get(0);
        AccountDetailsEntity details = await(sdk.getAccountDetails(card, true, false)).values().get(0);
        assertNull(withoutBalance.getBalance());
        assertEquals(42.5, details.getBalance().getAmount(), 0);
        assertEquals("a@b.example", details.getEmail());
        assertEquals("0411111111", details.getMobileNumber());
    }

    @Test
    public void activateActivatePlasticAndDeactivateChangeTheCardOnTheServer() throws Throwable {
        login();
        account.activationCode = "1234";

        // The code must match account.activationCode; after that the summary reads ACTIVE.
        await(sdk.activate(card, "1234")).assertComplete();
        assertEquals(AccountSummaryEntity.ACTIVE, await(sdk.getAccountSummary(card)).values().get(0).getStatus());
        await(sdk.activatePlastic(card, "debit")).assertComplete();
        await(sdk.deactivate(card, AccountSummaryEntity.LOST_OR_STOLEN)).assertComplete();

        AccountSummaryEntity summary = await(sdk.getAccountSummary(card)).values().get(0);
        assertEquals(AccountSummaryEntity.LOST_OR_STOLEN, summary.getStatus());
        // Deactivating changes only the status; the plastic enabled by activatePlastic stays
        // enabled.
        assertTrue(summary.isPlasticEnabled());
    }

    @Test
    public void serverErrorsCarryTheBodyAndUnauthorizedEndsTheSession() throws Throwable {
        login();
        account.activationCode = "1234";

        // toSingleDefault turns the Completable into a Single so that apiError can take it. A
        // mismatched code gives a 400, whose body supplies the description and the error code.
        EmlApiException wrongCode = apiError(sdk.activate(card, "9999").toSingleDefault(true));
        assertEquals(400, wrongCode.getStatusCode());
        assertEquals("The activation code is not valid", wrongCode.getDescription());
        assertEquals("InvalidActivationCode", wrongCode.getErrorCode());
        // An external account id the server does not hold gives a 404, and its error code text is
        // "404".
        EmlApiException missing = apiError(sdk.getAccountSummary(new TestCard("cid-1", "nope", "au")));
        assertEquals("404 Account not found", missing.getErrorCode() + " " + missing.getDescription());
        // Neither the 400 nor the 404 ends the session.
        assertTrue(sdk.isLoggedIn());

        // Dropping the token on the server makes the next call unauthorized, and the SDK then logs
        // itself out.
        server.state.userTokens.remove(USER_TOKEN);
        EmlApiException unauthorized = apiError(sdk.getAccountSummary(card));
        assertTrue(unauthorized.isUnauthorized());
        assertTrue(unauthorized.getDescription().contains("denied"));
        assertFalse(sdk.isLoggedIn());

        // A token the server does not know: login completes, but the session ends.
        await(sdk.setAuthenticationToken("unknown-token")).assertComplete();
        assertFalse(sdk.isLoggedIn());
    }

    @Test
    public void errorBodyOutsideTheServiceFormatFallsBackToTheHttpStatus() {
        // The handler is built with a null second argument and throws rather than returning, hence
        // assertThrows.
        EmlApiErrorHandler handler = EmlApiErrorHandler.build(new Gson(), null);
        EmlApiException error = assertThrows(EmlApiException.class, () -> handler.handleResponseError(
                Response.error(502, ResponseBody.create(null, "<html>Bad gateway</html>"))));
        // The HTML body can't be read as a service error, so both the status code and the error
        // code are 502.
        assertEquals("502 502", error.getStatusCode() + " " + error.getErrorCode());
    }

    @Test
    public void walletCallsRefuseAProviderThatWasNotSetUp() {
        // The base builder set no Samsung service id, so PAY_SAMSUNG is refused at call time,
        // before any stream exists. Provider id 9 matches no provider that was set up and is
        // refused the same way.
        assertThrows(IllegalArgumentException.class, () -> sdk.observeWalletStatus(card, PaysSdk.PAY_SAMSUNG));
        assertThrows(IllegalArgumentException.class, () -> sdk.addCardToWallet(card, 9, "Card"));
    }

    private void addTransactions() {
        account.transactions.add(new IssuerState.Transaction("t1", new Date(DAY), "Cafe", 4.0, 0, 5812));
        account.transactions.add(new IssuerState.Transaction("t2", new Date(2 * DAY - 1), "Fuel", 12.5, 0, 5541));
        account.transactions.add(new IssuerState.Transaction("t3", new Date(3 * DAY), "Hotel", 90.0, 0, 7011));
        // Index 1 is t2; marking it pending is what the simplified history leaves out.
        account.transactions.get(1).pending = true;
    }

    /**
     * Keeps page order, so assertions check both membership and order.
     */
    private static List<String> ids(TransactionsEntity page) {
        List<String> ids = new ArrayList<>();
        for (TransactionEntity t : page.getTransactions()) {
            ids.add(t.getId());
        }
        return ids;
    }

    /**
     * Waits for the call to end, asserts an EmlApiException and returns the first error. A
     * Completable has to be turned into a Single first.
     */
    private static EmlApiException apiError(io.reactivex.Single<?> call) throws InterruptedException {
        return (EmlApiException) await(call).assertError(EmlApiException.class).errors().get(0);
    }

    /**
     * An account update carrying only an email and a mobile number; address and passport return
     * null, and either field may be null.
     */
    private static final class Update implements EmlAccountUpdateEntity {
        private final String email;
        private final String mobileNumber;

        Update(String email, String mobileNumber) {
            this.email = email;
            this.mobileNumber = mobileNumber;
        }

        @Override
        public AddressEntity getAddress() {
            return null;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getMobileNumber() {
            return mobileNumber;
        }

        @Override
        public PassportEntity getPassport() {
            return null;
        }
    }
}
