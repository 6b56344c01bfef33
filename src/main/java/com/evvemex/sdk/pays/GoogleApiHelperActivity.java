/*
 * Each start carries an action int set by one of the create*Intent factories. onCreate looks up
 * the GoogleCardWalletManager in EmlServiceLocator, takes its provider and dispatches on the
 * action, passing this screen so the provider can start the wallet's activity for a result.
 * onActivityResult routes the outcome by request code to the provider or to its
 * AddCardResultListener, then finishes. The models ride in the launching intent and are read back
 * from getIntent() when the result arrives, so they survive the screen being recreated.
 */
package com.evvemex.sdk.pays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.evvemex.sdk.common.EmlServiceLocator;
import com.evvemex.sdk.pays.exception.EmlPayException;
import com.evvemex.sdk.pays.model.ManualTokenModel;
import com.evvemex.sdk.pays.model.TokenModel;
import com.google.android.gms.tapandpay.TapAndPay;

/**
 * Invisible screen that runs one Google Pay wallet flow for GooglePayProvider, which needs an
 * Activity for the results, hands the result back to the provider and finishes. The request codes
 * are the ones GooglePayProvider passes to the wallet.
 */
public class GoogleApiHelperActivity extends Activity {
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_MODEL = "model";
    private static final String EXTRA_SENDER = "sender";

    /**
     * The action values double as request codes, so one constant names a flow both in the intent
     * and in onActivityResult. None is 0, which is what a missing action extra reads as.
     */
    static final int REQUEST_PUSH_TOKENIZE = 1;
    static final int REQUEST_CREATE_WALLET = 2;
    static final int REQUEST_TOKENIZE = 3;
    /**
     * Only this screen starts the resolution sender, so this code stays private.
     */
    private static final int REQUEST_RESOLUTION = 4;

    private GooglePayProvider provider;

    /**
     * The model travels as a Serializable extra and is read again in onActivityResult for its
     * external account id.
     */
    static Intent createPushTokenizeIntent(Context context, TokenModel model) {
        return new Intent(context, GoogleApiHelperActivity.class)
                .putExtra(EXTRA_ACTION, REQUEST_PUSH_TOKENIZE)
                .putExtra(EXTRA_MODEL, model);
    }

    static Intent createTokenizeIntent(Context context, ManualTokenModel model) {
        return new Intent(context, GoogleApiHelperActivity.class)
                .putExtra(EXTRA_ACTION, REQUEST_TOKENIZE)
                .putExtra(EXTRA_MODEL, model);
    }

    /**
     * onCreate starts this sender itself and reports the outcome through onResolutionResult.
     */
    static Intent createResolutionIntent(Context context, IntentSender sender) {
        return new Intent(context, GoogleApiHelperActivity.class)
                .putExtra(EXTRA_ACTION, REQUEST_RESOLUTION)
                .putExtra(EXTRA_SENDER, sender);
    }

    static Intent createWalletIntent(Context context) {
        return new Intent(context, GoogleApiHelperActivity.class)
                .putExtra(EXTRA_ACTION, REQUEST_CREATE_WALLET);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a bound manager there is no provider to report to, so the screen closes without
        // any callback.
        final CardWalletManager.GoogleCardWalletManager manager =
                EmlServiceLocator.get(CardWalletManager.GoogleCardWalletManager.class);
        if (manager == null) {
            finish();
            return;
        }
        // Set before the recreation check, so onActivityResult has a provider in both paths.
        provider = manager.getPaysApi();

        // A recreated screen is already waiting for the wallet's result.
        if (savedInstanceState != null) {
            return;
        }

        final Intent intent = getIntent();
        switch (intent.getIntExtra(EXTRA_ACTION, 0)) {
            case REQUEST_PUSH_TOKENIZE:
                provider.pushTokenToWallet(this, (TokenModel) intent.getSerializableExtra(EXTRA_MODEL));
                break;
            case REQUEST_TOKENIZE:
                provider.tokenizeManualCard(this, (ManualTokenModel) intent.getSerializableExtra(EXTRA_MODEL));
                break;
            case REQUEST_CREATE_WALLET:
                provider.createWallet(this);
                break;
            case REQUEST_RESOLUTION:
                try {
                    final IntentSender sender = intent.getParcelableExtra(EXTRA_SENDER);
                    startIntentSenderForResult(sender, REQUEST_RESOLUTION, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // A sender that cannot be started is reported as RESULT_FIRST_USER, which is
                    // neither RESULT_OK nor RESULT_CANCELED.
                    provider.onResolutionResult(RESULT_FIRST_USER);
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CREATE_WALLET:
            case REQUEST_RESOLUTION:
                // Wallet creation and resolution report only the result code; the data intent is
                // ignored.
                provider.onResolutionResult(resultCode);
                break;
            case REQUEST_PUSH_TOKENIZE: {
                final TokenModel model = (TokenModel) getIntent().getSerializableExtra(EXTRA_MODEL);
                // The token reference comes from the wallet's reply; a missing data intent means
                // no reference.
                final String reference = data == null ? null : data.getStringExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID);
                onAddCardResult(model.getExternalAccountId(), resultCode, reference);
                break;
            }
            case REQUEST_TOKENIZE: {
                final ManualTokenModel model = (ManualTokenModel) getIntent().getSerializableExtra(EXTRA_MODEL);
                // In the manual flow the reference is the one already in the model, not one taken
                // from the reply.
                onAddCardResult(model.getExternalAccountId(), resultCode, model.getTokenReference());
                break;
            }
            default:
                break;
        }

        // Runs for every request code, unknown ones too, so the screen closes after the first
        // result it receives.
        finish();
    }

    /**
     * A cancelled flow only refreshes the status; any other failure is reported as an error.
     */
    private void onAddCardResult(String accountId, int resultCode, String reference) {
        // With no listener set, the outcome is dropped.
        final PaysApi.AddCardResultListener listener = provider.getAddCardListener();
        if (listener == null) {
            return;
        }
        // RESULT_OK without a reference counts as a failure, e.g. OK with a null reference reports
        // the no-token-reference error.
        if (resultCode == RESULT_OK && reference != null) {
            listener.onCardAdded(accountId, reference);
        } else if (resultCode == RESULT_OK) {
            listener.onCardAddFailed(accountId, EmlPayException.google(getString(R.string.emlSdkErrorNoTokenRef)));
        } else if (resultCode == RESULT_CANCELED) {
            listener.onStatusRefresh(accountId);
        } else {
            listener.onCardAddFailed(accountId, EmlPayException.google(getString(R.string.emlSdkErrorGoogleUnknown)));
        }
    }
}
