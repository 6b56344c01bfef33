/*
 * Runs a multi-step PIN screen as a small state machine driven by the int field step. Each
 * PinHelper call emits the next step number, which setStep stores before switching the visible
 * views, while onError routes any failure into STEP_ERROR. The starting step comes from the intent
 * or from saved state: a loading step first fetches a phone number, and a completed-message step
 * first fetches a status message. A shared text watcher and validateInput decide whether Next is
 * enabled. submit sends the OTP and PIN typed into the fields to the helper.
 */
package com.evvemex.sdk.pays;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.StringUtils;
import com.evvemex.sdk.common.exception.EmlApiException;
import com.evvemex.sdk.pays.utils.SimpleTextWatcher;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Single;

import java.util.Objects;

public class PinActivity extends PaymentActivity {
    private ViewGroup pinLayout;
    private TextInputLayout otpLayout;
    private TextInputLayout confirmPinLayout;
    private TextInputEditText createPinView;
    private TextInputEditText confirmPinView;
    private TextInputEditText otpView;
    private MaterialButton nextButton;
    private MaterialButton retryButton;
    private MaterialButton cancelButton;
    private ViewGroup actionsContainer;
    private TextView headingView;
    private TextView descriptionView;
    private TextView pinRequirementView;
    private String phoneNumber;
    /**
     * Current screen, one of the STEP_ constants. It survives recreation through
     * onSaveInstanceState, unlike statusMessage, which is fetched again.
     */
    private int step;
    private int otpLength;
    private int pinLength;
    /**
     * Set by validateInput only when both PIN fields have the full length and differ; submit reads
     * this flag instead of comparing again.
     */
    private boolean pinMismatch;
    /**
     * Last failure passed to onError; showErrorStep reads it to choose the text and which buttons
     * appear.
     */
    private Throwable error;
    private String statusMessage;
    private PinHelper pinHelper;
    /**
     * Shared by the OTP field and both PIN fields, so every text change re-evaluates Next,
     * including the setText("") calls in showCreatePinStep.
     */
    private final TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateNextButtonState();
        }
    };

    /**
     * Attached only to the OTP and confirm-PIN fields, which are the last input of their
     * respective steps. Like Next, it submits only input that passes validation.
     */
    private final TextView.OnEditorActionListener editorActionListener = (v, actionId, event) -> {
        if (validateInput()) {
            submit();
        }
        // Returning true consumes the editor action even when the input is invalid.
        return true;
    };

    @Override
    int getLayoutId() {
        return R.layout.pin;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        headingView = findViewById(R.id.headingView);
        descriptionView = findViewById(R.id.descriptionView);
        pinRequirementView = findViewById(R.id.pinRequirementDescription);
        pinLayout = findViewById(R.id.pinLayout);
        otpLayout = findViewById(R.id.otpLayout);
        confirmPinLayout = findViewById(R.id.confirmPinLayout);
        createPinView = findViewById(R.id.createPinView);
        confirmPinView = findViewById(R.id.confirmPinView);
        otpView = findViewById(R.id.otpView);
        nextButton = findViewById(R.id.nextButton);
        retryButton = findViewById(R.id.retryButton);
        cancelButton = findViewById(R.id.cancelButton);
        actionsContainer = findViewById(R.id.actionsContainer);

        nextButton.setOnClickListener(v -> submit());
        cancelButton.setOnClickListener(v -> onCloseClicked());
        retryButton.setOnClickListener(v -> onRetry());
        otpView.addTextChangedListener(textWatcher);
        otpView.setOnEditorActionListener(editorActionListener);
        createPinView.addTextChangedListener(textWatcher);
        confirmPinView.addTextChangedListener(textWatcher);
        confirmPinView.setOnEditorActionListener(editorActionListener);
        // Only Next and Retry are tinted with the accent colour; Cancel keeps its layout styling.
        ColorStateList tintList = ColorStateList.valueOf(this.accentColor);
        nextButton.setBackgroundTintList(tintList);
        retryButton.setBackgroundTintList(tintList);
    }

    @Override
    protected void onCloseClicked() {
        // submit also reaches this on the completed-message step, so that path cancels the helper
        // too.
        pinHelper.cancel();
        super.onCloseClicked();
    }

    @Override
    protected void showLoader() {
        // Every input, the description and the whole action row are hidden, leaving only the
        // heading, so nothing can be submitted while a request runs.
        super.showLoader();
        headingView.setText(R.string.emlSdkPinHeading);
        descriptionView.setVisibility(View.GONE);
        pinRequirementView.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        actionsContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Get arguments from the intent
            if (extras.containsKey(EXTRA_STEP)) {
                this.step = extras.getInt(EXTRA_STEP);
            }
        }
        // Saved state wins over the intent extra. After recreation the saved step replaces the
        // launch step, and phoneNumber is restored so the phone-number step can show it without a
        // fetch.
        if(savedInstanceState != null) {
            this.step = savedInstanceState.getInt(EXTRA_STEP);
            this.phoneNumber = savedInstanceState.getString(EXTRA_PHONE_NUMBER);
        }

        otpLength = getResources().getInteger(R.integer.emlSdkOtpLength);
        pinLength = getResources().getInteger(R.integer.emlSdkPinLength);
        // Views are set for the step before any fetch starts. With no extra and no saved state,
        // step stays 0, which is STEP_LOADING.
        setStep(step);
        // Example: a fresh launch with no step extra has step 0 and no phone number, so
        // checkPhoneNumber runs and its result moves the screen to STEP_CHECK_PHONE_NUMBER.
        if(step == STEP_LOADING && phoneNumber == null) {
            showLoader();
            addDisposable(pinHelper.checkPhoneNumber(companyId, externalAccountId, processor)
                    .subscribe(this::onPhoneNumberReceived, this::onError));
        }
        // statusMessage is never saved, so a recreated completed-message screen fetches it again
        // through fetchPin. Every other step just refreshes the Next button.
        if(step == STEP_COMPLETED_MESSAGE && statusMessage == null) {
            showLoader();
            addDisposable(pinHelper.fetchPin(companyId, externalAccountId, processor)
                    .subscribe(this::onStatusMessageReceived, this::onError));
        } else {
            updateNextButtonState();
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before their views are nulled, because removal needs the view
        // references. The nulled fields make getTextOf return null afterwards.
        super.onDestroy();
        headingView = null;
        descriptionView = null;
        pinRequirementView = null;
        pinLayout = null;
        otpLayout = null;
        confirmPinLayout = null;
        otpView.removeTextChangedListener(textWatcher);
        createPinView.removeTextChangedListener(textWatcher);
        confirmPinView.removeTextChangedListener(textWatcher);
        otpView.setOnEditorActionListener(null);
        confirmPinView.setOnEditorActionListener(null);
        createPinView = null;
        confirmPinView = null;
        otpView = null;
        nextButton.setOnClickListener(null);
        nextButton = null;
        cancelButton.setOnClickListener(null);
        cancelButton = null;
        retryButton.setOnClickListener(null);
        retryButton = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_STEP, step);
        outState.putString(EXTRA_PHONE_NUMBER, phoneNumber);
    }

    private void submit() {
        Single<Integer> operation;
        // The step decides what Next does. Helper calls emit the next step as an Integer, which
        // goes straight to setStep.
        switch (step) {
            case STEP_COMPLETED_MESSAGE:
                onCloseClicked();
                return;
            // On the error screen Next is visible only for unauthorized errors, labelled as login.
            // Pressing it clears the PIN session and leaves, just as the completed step does.
            case STEP_COMPLETED:
            case STEP_ERROR:
                pinHelper.clearSession();
                pinHelper.finish();
                finishFlow();
                return;
            case STEP_CHECK_PHONE_NUMBER:
                operation = pinHelper.initiatePin(companyId, externalAccountId, processor);
                break;
            case STEP_CHECK_OTP:
                // The OTP typed here is read again from the same field at STEP_CREATE_PIN, so the
                // field must keep its value across these two steps.
                operation = pinHelper.confirmOtp(companyId, externalAccountId, processor,
                        Objects.requireNonNull(otpView.getText()).toString());
                break;
            case STEP_CREATE_PIN:
                // Example with pinLength 4: PIN 1234 and confirmation 1243 pass validation, so
                // Next is enabled. This branch then only shows the mismatch error and sends
                // nothing.
                if(pinMismatch) {
                    confirmPinLayout.setError(getString(R.string.emlSdkPinMismatchError));
                    return;
                } else {
                    operation = pinHelper.submitPinOtp(companyId, externalAccountId, processor,
                            Objects.requireNonNull(otpView.getText()).toString(),
                            Objects.requireNonNull(createPinView.getText()).toString());
                }
                break;
            default:
                logger.e("Next button was clicked during wrong step: " + step);
                return;
        }
        addDisposable(operation.subscribe(this::setStep, this::onError));
        showLoader();
    }

    private boolean validateInput() {
        // Reset on every call, so a mismatch seen earlier never blocks a later submit.
        pinMismatch = false;
        // The >= tests rely on the STEP_ numbering. Steps 4, 5 and 6 need an OTP of otpLength,
        // steps 5 and 6 also need both PINs of pinLength, and steps 0 to 3 always pass.
        if(step >= STEP_CHECK_OTP &&
                StringUtils.isNotLength(getTextOf(otpView), otpLength)) {
            return false;
        } else {
            String pin = getTextOf(createPinView);
            String confirmedPin = getTextOf(confirmPinView);
            if (step >= STEP_CREATE_PIN) {
                if (StringUtils.isNotLength(pin, pinLength) ||
                        StringUtils.isNotLength(confirmedPin, pinLength)) {
                    return false;
                } else if(!(pinMismatch = !pin.equals(confirmedPin))){
                    confirmPinLayout.setError(null);
                }
            }
        }
        return true;
    }

    private void onRetry() {
        // Without an active session, the flow restarts at the phone-number step with the OTP
        // cleared. With a session, it returns to PIN entry and keeps the OTP that validateInput
        // and submitPinOtp still need.
        if(!pinHelper.isPinSessionActive()) {
            otpView.setText("");
            setStep(STEP_CHECK_PHONE_NUMBER);
        } else {
            setStep(STEP_CREATE_PIN);
        }
    }

    private void updateNextButtonState() {
        // The completed-message step is exempt because validateInput would demand OTP and PIN
        // lengths there and leave Finish disabled.
        boolean isEnabled = step == STEP_COMPLETED_MESSAGE || validateInput();
        nextButton.setEnabled(isEnabled);
        // A disabled Next button is dimmed to 40 percent opacity.
        nextButton.setAlpha(isEnabled ? 1f : 0.4f);
    }

    private void showCompleteStep() {
        headingView.setText(R.string.emlSdkPinHeading);
        descriptionView.setText(R.string.emlSdkPinCompleteDescription);
        nextButton.setText(R.string.emlSdkPinFinish);
        descriptionView.setVisibility(View.VISIBLE);
        pinRequirementView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        actionsContainer.setVisibility(View.VISIBLE);
    }

    private void showCompletedMessageStep() {
        headingView.setText(R.string.emlSdkPinHeading);
        if(statusMessage != null) {
            descriptionView.setText(statusMessage);
        }
        nextButton.setText(R.string.emlSdkPinFinish);
        descriptionView.setVisibility(View.VISIBLE);
        pinRequirementView.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        actionsContainer.setVisibility(View.VISIBLE);
    }


    private void showErrorStep() {
        final String description;
        boolean unauthorized = false, retry = false;
        // Only EmlApiException supplies a description and the unauthorized and retry flags. Any
        // other throwable gets the generic text, the error title and a row with only Cancel.
        if (error instanceof EmlApiException) {
            description = ((EmlApiException) error).getDescription();
            unauthorized = ((EmlApiException) error).isUnauthorized();
            retry = ((EmlApiException) error).isOfferRetry();
        } else {
            description = null;
        }
        if (description != null) {
            descriptionView.setText(description);
        } else {
            descriptionView.setText(R.string.emlSdkErrorPinUnknown);
        }
        headingView.setText(unauthorized ? R.string.emlSdkPinHeading : R.string.emlSdkErrorTitle);
        descriptionView.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.GONE);
        // Retry appears only when the exception offers it and is not unauthorized. Unauthorized
        // errors show Next as a login button instead.
        retryButton.setVisibility(retry && !unauthorized ?
                View.VISIBLE : View.GONE);
        otpLayout.setVisibility(View.GONE);
        nextButton.setVisibility(unauthorized ? View.VISIBLE : View.GONE);
        actionsContainer.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        if(unauthorized) {
            nextButton.setText(R.string.emlSdkPinLogin);
        }
    }

    private void showPhoneNumberStep() {
        headingView.setText(R.string.emlSdkPinHeading);
        // The phone number from checkPhoneNumber, or the one restored from saved state, is
        // formatted into the instructions.
        descriptionView.setText(getString(R.string.emlSdkPinInstructionsDescription, phoneNumber));
        nextButton.setText(R.string.emlSdkPinSendCode);
        descriptionView.setVisibility(View.VISIBLE);
        pinRequirementView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        actionsContainer.setVisibility(View.VISIBLE);
    }

    private void showOtpStep() {
        headingView.setText(R.string.emlSdkPinHeading);
        // otpLength comes from resources and is the same value validateInput checks, so the
        // instructions match the rule.
        descriptionView.setText(getString(R.string.emlSdkPinOtpDescription, otpLength));
        nextButton.setText(R.string.emlSdkPinNext);
        descriptionView.setVisibility(View.VISIBLE);
        pinRequirementView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        actionsContainer.setVisibility(View.VISIBLE);
        otpView.requestFocus();
    }

    private void showCreatePinStep() {
        headingView.setText(R.string.emlSdkPinHeading);
        descriptionView.setText(getString(R.string.emlSdkPinCreateDescription, pinLength));
        nextButton.setText(R.string.emlSdkPinSubmit);
        descriptionView.setVisibility(View.VISIBLE);
        pinRequirementView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        pinLayout.setVisibility(View.VISIBLE);
        otpLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        actionsContainer.setVisibility(View.VISIBLE);
        // Clearing both fields fires the text watcher, which disables Next until two full-length
        // PINs are typed.
        createPinView.setText("");
        confirmPinView.setText("");
        createPinView.requestFocus();
    }

    private String getTextOf(EditText editText) {
        Editable editable;
        // Returns null when the view was released in onDestroy or holds no Editable.
        return editText == null || (editable = editText.getText()) == null ? null : editable.toString();
    }

    private void onError(Throwable throwable) {
        hideKeyboard();
        // Stored before setStep, because showErrorStep reads this field while building the error
        // screen.
        this.error = throwable;
        logger.e("PIN Error", error);
        setStep(STEP_ERROR);
    }

    private void setStep(int step) {
        this.step = step;
        // The loader is hidden and Next re-evaluated before the step's views are shown. An unknown
        // step value gets only these two actions.
        hideLoader();
        updateNextButtonState();
        switch (step) {
            case STEP_CREATE_PIN:
                showCreatePinStep();
                break;
            case STEP_CHECK_OTP:
                showOtpStep();
                break;
            case STEP_CHECK_PHONE_NUMBER:
                showPhoneNumberStep();
                break;
            case STEP_ERROR:
                showErrorStep();
                break;
            case STEP_COMPLETED:
                showCompleteStep();
                break;
            case STEP_LOADING:
                showLoader();
                break;
            case STEP_COMPLETED_MESSAGE:
                showCompletedMessageStep();
                break;
            default:
                break;
        }
    }

    private void onPhoneNumberReceived(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        setStep(STEP_CHECK_PHONE_NUMBER);
    }

    private void onStatusMessageReceived(String statusMessage) {
        this.statusMessage = statusMessage;
        setStep(STEP_COMPLETED_MESSAGE);
    }


    /**
     * onCreate calls pinHelper directly, so this must run before onCreate.
     */
    protected void initHelper(PinHelper pinHelper,
                              EmlLogger logger) {
        super.setLogger(logger);
        this.pinHelper = pinHelper;
    }

    @Override
    void finishFlow() {
        hideKeyboard();
        finish();
    }

    /**
     * These keys serve both the launch intent extras and the saved instance state.
     */
    public static final String EXTRA_STEP = "step";
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    /**
     * Each step is the previous one plus one, giving 0 to 6 in this order. validateInput compares
     * steps with >=, so inserting a step into the chain changes which steps require OTP and PIN
     * input.
     */
    public static final int STEP_LOADING = 0;
    public static final int STEP_CHECK_PHONE_NUMBER = STEP_LOADING + 1;
    public static final int STEP_COMPLETED = STEP_CHECK_PHONE_NUMBER + 1;
    public static final int STEP_ERROR = STEP_COMPLETED + 1;
    public static final int STEP_CHECK_OTP = STEP_ERROR + 1;
    public static final int STEP_CREATE_PIN = STEP_CHECK_OTP + 1;
    public static final int STEP_COMPLETED_MESSAGE = STEP_CREATE_PIN + 1;

}
