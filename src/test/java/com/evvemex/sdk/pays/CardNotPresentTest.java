/*
 * Robolectric tests for reading a card's card-not-present details, built on PaysTestBase's server,
 * account and SDK. Before each test the account gets a fixed card number, expiry and security
 * code. The tests check that getCardNotPresentDetails returns these values when the application
 * key matches, and that a changed secret on the server gives 403. They also check that
 * showCardNotPresentDetails writes the values into TextViews found by id under a caller-given
 * root, and that an unknown account gives 404.
 */
package com.evvemex.sdk.pays;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvemex.sdk.common.exception.EmlApiException;
import com.evvemex.sdk.pays.entity.CardDisplayEntity;
import com.evvemex.sdk.pays.entity.DipEntity;
import com.evvemex.testing.MainLooper;
import com.evvemex.testing.PaysTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CardNotPresentTest extends PaysTestBase {

    @Before
    public void cardDetails() {
        account.cardNumber = "5123450000000008";
        account.expiry = "12/29";
        account.securityCode = "321";
    }

    @Test
    public void detailsComeBackSignedWithTheApplicationKey() throws Throwable {
        server.state.applicationKeys.put("app-key", "app-secret");
        // Replaces the base class's sdk with one that signs with app-key and app-secret, matching
        // the pair registered just above.
        sdk = new PaysSdk.Builder(RuntimeEnvironment.getApplication())
                .subscriptionKey(server.state.subscriptionKey).applicationKey("app-key", "app-secret").build();
        login();
        DipEntity dip = await(sdk.getCardNotPresentDetails(card)).assertNoErrors().values().get(0);
        assertEquals("5123450000000008 12/29 321", dip.getCardNumber() + " " + dip.getExpiry() + " " + dip.getSecurityCode());

        // The server now expects another secret for app-key while the SDK still signs with
        // app-secret, so the same request fails with 403.
        server.state.applicationKeys.put("app-key", "other-secret");
        await(sdk.getCardNotPresentDetails(card))
                .assertError(e -> e instanceof EmlApiException && ((EmlApiException) e).getStatusCode() == 403);
    }

    @Test
    public void detailsAppearInTheCallersLayout() throws InterruptedException {
        login();
        // setup() moves the Activity through creation to resumed, giving a live Context for the
        // views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView number = textView(root);
        TextView expiry = textView(root);
        TextView code = textView(root);
        // root is never attached to the activity's window; the SDK gets it to look up the three
        // views by their ids.
        sdk.showCardNotPresentDetails(card, activity, new CardDisplayEntity() {
            @Override
            public int getCardNumberViewId() {
                return number.getId();
            }

            @Override
            public int getExpiryViewId() {
                return expiry.getId();
            }

            @Override
            public int getSecurityCodeViewId() {
                return code.getId();
            }
        }, root);
        // The details arrive asynchronously. The loop runs until the security code view has text,
        // and only then are all three views checked.
        MainLooper.idleUntil(() -> code.getText().length() > 0);
        assertEquals("5123450000000008", number.getText().toString());
        assertEquals("12/29", expiry.getText().toString());
        assertEquals("321", code.getText().toString());
    }

    @Test
    public void unknownCardFailsWithApiException() throws InterruptedException {
        login();
        // eaid-unknown has no account on the server, which answers 404, surfacing as
        // EmlApiException.
        await(sdk.getCardNotPresentDetails(new TestCard("cid-1", "eaid-unknown", "au")))
                .assertError(e -> e instanceof EmlApiException && ((EmlApiException) e).getStatusCode() == 404);
    }

    private static TextView textView(LinearLayout root) {
        TextView view = new TextView(root.getContext());
        // generateViewId gives each view a distinct id, so a lookup under root cannot confuse the
        // three views.
        view.setId(View.generateViewId());
        root.addView(view);
        return view;
    }
}
