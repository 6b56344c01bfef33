package com.evvemex.sdk.common.model;

import com.evvemex.sdk.common.entity.CardEntity;

import java.util.Date;
import java.util.HashMap;

/**
 * Query of a page of the card's transactions. Absent dates are left out. "include" asks, for type
 * "all", for authorisation requests and, for "simplified", for the foreign exchange commission.
 */
public class TransactionsQueryMap extends HashMap<String, Object> {

    public TransactionsQueryMap(CardEntity card, int offset, int limit, Date from, Date to,
                                String type, boolean include) {
        put("cid", card.getCompanyId());
        put("eaid", card.getExternalAccountId());
        put("p", card.getProcessor());
        put("offset", offset);
        put("limit", limit);
        if (from != null) {
            put("startDate", from);
        }
        if (to != null) {
            put("endDate", to);
        }
        put("type", type);
        put("include", include);
    }
}
