// Stand-in for the add-card request of the Samsung Pay device wallet SDK, which no registry
// serves.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

public final class AddCardInfo {
    private final String cardType;
    private final String cardBrand;
    final Bundle cardDetail;

    public AddCardInfo(String cardType, String cardBrand, Bundle cardDetail) {
        this.cardType = cardType;
        this.cardBrand = cardBrand;
        this.cardDetail = cardDetail;
    }
}
