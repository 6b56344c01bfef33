// Stand-in for the SDK base of the Samsung Pay device wallet SDK, which no registry serves.
package com.samsung.android.sdk.samsungpay.v2;

public final class SpaySdk {
    private SpaySdk() {
    }

    public enum ServiceType {
        APP2APP
    }
}
