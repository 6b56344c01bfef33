/*
 * Runs showPin and showUpdatePin against PinActivity screens built by Robolectric, with the issuer
 * account holding the phone number, PIN and one-time code. open starts the job from a plain
 * Activity, builds the PinActivity from the intent the SDK started and keeps its controller in
 * screen. press, type and text then act on that screen, and after each press settle idles the main
 * looper until the loader is hidden. close checks that the screen finished, runs it to destroy and
 * waits for the job's Completable, whose completion or error is what each test checks. toPinStep
 * walks the update flow through the phone number and one-time code to the new-PIN step.
 */
package com.evvemex.sdk.pays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evvemex.sdk.pays.entity.DisplayEntity;
import com.evvemex.sdk.pays.exception.EmlPinCancelledException;
import com.evvemex.sdk.pays.exception.EmlPinUnauthorizedException;
import com.evvemex.testing.MainLooper;
import com.evvemex.testing.PaysTestBase;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.observers.TestObserver;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** P7 showPin and P8 showUpdatePin, run from an app's Activity and driven on the PIN screen. */
public class PinTest extends PaysTestBase {
    /**
     * The account's phone number. The instructions text formats it in, so assertions rebuild the
     * same string.
     */
    private static final String PHONE = "+61 400 123 456";
    /**
     * Controller of the PinActivity opened by the latest open call; it is replaced when a test
     * opens a second screen.
     */
    private ActivityController<PinActivity> screen;

    @Before
    public void loginWithPhone() throws InterruptedException {
        login();
        account.phoneNumber = PHONE;
    }

    @Test
    public void showPinShowsTheStoredPinInTheAccentColourAndCompletes() throws Exception {
        account.pin = "2580";
        // The accent colour is given as an int with no resource, so that int is what the next
        // button's tint shows.
        TestObserver<Void> result = open(false, new DisplayEntity() {
            @Override
            public Integer getAccentColor() {
                return 0xFF00AA00;
            }

            @Override
            public Integer getAccentColorRes() {
                return null;
            }
        });
        assertEquals("2580", text(R.id.descriptionView));
        // Showing a stored PIN offers no retry.
        assertEquals(View.GONE, view(R.id.retryButton).getVisibility());
        assertEquals(0xFF00AA00, ((MaterialButton) view(R.id.nextButton)).getBackgroundTintList().getDefaultColor());
        press(R.id.nextButton);
        close(result).assertComplete();
    }

    @Test
    public void showUpdatePinStepsToANewPinThatShowPinThenShows() throws Exception {
        TestObserver<Void> result = toPinStep();
        enterPin("2580", "2580");
        assertEquals(string(R.string.emlSdkPinCompleteDescription), text(R.id.descriptionView));
        press(R.id.nextButton);
        close(result).assertComplete();
        // The confirmed PIN is stored on the server account, and the second showPin reads it back
        // from there.
        assertEquals("2580", account.pin);
        open(false, null);
        assertEquals("2580", text(R.id.descriptionView));
    }

    @Test
    public void shortOrMismatchedPinsAreNotSent() throws Exception {
        toPinStep();
        // A three-digit confirmation is typed against a four-digit PIN. The IME done action
        // submits without a press, and after the loader settles no PIN has reached the account.
        type(R.id.createPinView, "2580");
        type(R.id.confirmPinView, "258");
        ((TextView) view(R.id.confirmPinView)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertNull(account.pin);
        enterPin("2580", "2581");
        // Matching lengths with different digits fail on the screen itself: the error sits on the
        // confirm layout, and the PIN step stays visible.
        assertEquals(string(R.string.emlSdkPinMismatchError),
                ((TextInputLayout) view(R.id.confirmPinLayout)).getError().toString());
        assertEquals(View.VISIBLE, view(R.id.pinLayout).getVisibility());
        assertNull(account.pin);
    }

    @Test
    public void rejectedPinOffersRetryWithTheSameCodeWithinTheSession() throws Exception {
        TestObserver<Void> result = toPinStep();
        // The server refuses 1111 as not meeting its rules. Retry returns to PIN entry within the
        // same session, so the one-time code is not asked for again.
        enterPin("1111", "1111");
        assertEquals(string(R.string.emlSdkPinNotMeetingRequirement), text(R.id.descriptionView));
        press(R.id.retryButton);
        enterPin("2580", "2580");
        press(R.id.nextButton);
        close(result).assertComplete();
        assertEquals("2580", account.pin);
    }

    @Test
    public void retryAfterFifteenMinutesStartsAgainAtThePhoneNumber() throws Exception {
        toPinStep();
        enterPin("1234", "1234");
        // pinHelper is private in PaysSdk, so reflection is used to reach the helper whose
        // lastRequestTime marks the last one-time code request.
        PinHelper.DefaultPinHelper helper = ReflectionHelpers.getField(sdk, "pinHelper");
        // Moving that time back by 15 minutes (900,000 ms) ages the session enough that retry
        // starts again at the phone number step, with an empty code field.
        helper.lastRequestTime -= TimeUnit.MINUTES.toMillis(15);
        press(R.id.retryButton);
        assertEquals(string(R.string.emlSdkPinInstructionsDescription, PHONE), text(R.id.descriptionView));
        assertEquals("", text(R.id.otpView));
    }

    @Test
    public void wrongCodeIsRefusedAndCancelFailsWithPinCancelled() throws Exception {
        TestObserver<Void> result = open(true, null);
        press(R.id.nextButton);
        // Adds one to the real six-digit code and wraps at 1,000,000, so "000041" becomes "000042"
        // and "999999" becomes "000000". The result always differs from the real code and keeps
        // six digits.
        type(R.id.otpView, String.format("%06d", (Integer.parseInt(account.pinOtp) + 1) % 1_000_000));
        press(R.id.nextButton);
        assertEquals(string(R.string.emlSdkErrorTitle), text(R.id.headingView));
        press(R.id.cancelButton);
        close(result).assertError(EmlPinCancelledException.class);
    }

    @Test
    public void expiredTokenShowsTheLoginStep() throws Exception {
        // With no accepted tokens on the server, the first call the screen makes is unauthorized.
        server.state.userTokens.clear();
        TestObserver<Void> result = open(true, null);
        assertEquals(string(R.string.emlSdkPinLogin), text(R.id.nextButton));
        assertEquals(View.GONE, view(R.id.retryButton).getVisibility());
        // The SDK has logged out by the time the screen shows its login step.
        assertFalse(sdk.isLoggedIn());
        press(R.id.nextButton);
        close(result).assertError(EmlPinUnauthorizedException.class);
    }

    /** Starts the job from an app's Activity and runs the screen it launches. */
    private TestObserver<Void> open(boolean update, DisplayEntity display) throws InterruptedException {
        // A plain Activity acts as the calling app. The SDK starts PinActivity from it, and
        // getNextStartedActivity returns that intent.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // Subscribing is what starts the job, and the returned observer receives its end.
        TestObserver<Void> result = (update ? sdk.showUpdatePin(card, app, display) : sdk.showPin(card, app, display)).test();
        screen = Robolectric.buildActivity(PinActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        settle();
        return result;
    }

    /** Phone number step, then the code the stand-in "sent", up to the new PIN step. */
    private TestObserver<Void> toPinStep() throws InterruptedException {
        TestObserver<Void> result = open(true, null);
        assertEquals(string(R.string.emlSdkPinInstructionsDescription, PHONE), text(R.id.descriptionView));
        press(R.id.nextButton);
        // The description's format arguments give the code length of 6 and, further on, the PIN
        // length of 4.
        assertEquals(string(R.string.emlSdkPinOtpDescription, 6), text(R.id.descriptionView));
        type(R.id.otpView, account.pinOtp);
        press(R.id.nextButton);
        assertEquals(string(R.string.emlSdkPinCreateDescription, 4), text(R.id.descriptionView));
        return result;
    }

    private void enterPin(String pin, String confirmation) throws InterruptedException {
        type(R.id.createPinView, pin);
        type(R.id.confirmPinView, confirmation);
        press(R.id.nextButton);
    }

    private TestObserver<Void> close(TestObserver<Void> result) throws InterruptedException {
        // The screen must have finished on its own. The controller is then run through pause, stop
        // and destroy before the result is awaited.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        return MainLooper.await(result);
    }

    private void press(int id) throws InterruptedException {
        // performClick would fire the listener on a hidden or disabled view too, so this check
        // limits presses to what a user could tap.
        assertTrue(view(id).isShown() && view(id).isEnabled());
        view(id).performClick();
        settle();
    }

    /** Idles the main looper while the screen shows its loader. */
    private void settle() throws InterruptedException {
        // Waits ten seconds at most; a timeout returns without failing and leaves the next
        // assertion to fail.
        MainLooper.idleUntil(() -> view(R.id.loaderView).getVisibility() != View.VISIBLE);
    }

    /**
     * Sets the text directly with no IME action, so nothing is submitted until a press or
     * onEditorAction.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(int id, Object... args) {
        // Resolves and formats through the open screen's resources, the same way the screen builds
        // its texts.
        return screen.get().getString(id, args);
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }
}
