package com.evvemex.sdk.pays.utils;

import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.UserAddress;

/**
 * Makes the wallet request builders, so GooglePayProvider can be given other ones.
 */
public class TapAndPayRequestFactory {

    public PushTokenizeRequest.Builder newPushTokenizeRequestBuilder() {
        return new PushTokenizeRequest.Builder();
    }

    public UserAddress.Builder newUserAddressBuilder() {
        return new UserAddress.Builder();
    }
}
