// Stand-in for the status codes of Google's TapAndPay device wallet SDK, which no registry serves.
package com.google.android.gms.tapandpay;

public final class TapAndPayStatusCodes {
    public static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 15002;
    public static final int TAP_AND_PAY_TOKEN_NOT_FOUND = 15003;

    private TapAndPayStatusCodes() {
    }
}
