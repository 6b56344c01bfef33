// Stand-in for the device wallet SDK's entry point (Google's TapAndPay client), which no registry
// serves. Holds only what the library calls.
package com.google.android.gms.tapandpay;

import android.content.Context;

public final class TapAndPay {
    /** Extra of a push-tokenize or tokenize result Intent that carries the token reference. */
    public static final String EXTRA_ISSUER_TOKEN_ID = "extra_issuer_token_id";

    private TapAndPay() {
    }

    /** Every client talks to the same device wallet, see TapAndPayClient. */
    public static TapAndPayClient getClient(Context context) {
        return new TapAndPayClient();
    }

    /** Called on the main thread whenever the device wallet or one of its tokens changes. */
    public interface DataChangedListener {
        void onDataChanged();
    }
}
