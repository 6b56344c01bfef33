/*
 * The in-memory state of the card issuer's API stand-in (see IssuerApiServer): what a test or run
 * puts here is what the server answers from.
 */
package com.evvemex.stubs.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IssuerState {

    /** The subscription key every call must carry. */
    public String subscriptionKey = "test-subscription-key";
    /** The users' bearer tokens the server accepts. */
    public final Set<String> userTokens = new HashSet<>();
    /** Accounts by external account id. */
    public final Map<String, Account> accounts = new HashMap<>();
    /** The merchant stores, for the nearby search. */
    public final List<Store> stores = new ArrayList<>();
    /** Access URLs by external offer provider value; a provider without one gets none. */
    public final Map<String, String> providerAccessUrls = new HashMap<>();
    /** The external tokens issued so far, newest last. */
    public final List<String> issuedExternalTokens = new ArrayList<>();

    // Account, device and card status (AccountRoutes)
    /** The registered device ids by user token. */
    public final Map<String, Set<String>> devices = new HashMap<>();

    // PIN (PinRoutes)

    // Card-not-present details (DipRoutes)
    /** The application keys the API knows, with their secrets. */
    public final Map<String, String> applicationKeys = new HashMap<>();

    // Wallets (WalletRoutes)

    public Account addAccount(String companyId, String externalAccountId, String processor) {
        Account account = new Account(companyId, externalAccountId, processor);
        accounts.put(externalAccountId, account);
        return account;
    }

    public static class Account {
        public final String companyId;
        public final String externalAccountId;
        public final String processor;
        public final List<Transaction> transactions = new ArrayList<>();

        // Account, device and card status (AccountRoutes)
        /** The card's status code (1 pre-active, 2 active, else the deactivation reason). */
        public int status = 1;
        public boolean plasticEnabled;
        public double balance;
        /** The code activate must be given; none is checked when null. */
        public String activationCode;
        /** The card holder details as last updated (address, email, mobileNumber, passport). */
        public final com.google.gson.JsonObject holder = new com.google.gson.JsonObject();

        // PIN (PinRoutes)
        /** The card holder's phone number, where the verification codes go. */
        public String phoneNumber;
        /** The card's PIN; null until one is set. */
        public String pin;
        /** The open PIN operation and the code sent for it (as the SMS would carry it). */
        public String pinOperationId;
        public String pinOtp;

        // Card-not-present details (DipRoutes)
        public String cardNumber = "5123450000001234";
        public String expiry;
        public String securityCode;

        // Wallets (WalletRoutes)
        public String holderFirstName = "Alex";
        public String holderLastName = "Citizen";
        /** The wallets the issuer enables for the account; null enables every wallet. */
        public List<String> enabledWallets;
        /** The wallet tokens issued for the card, by wallet name ("google", "samsung"). */
        public final Map<String, List<String>> walletTokens = new HashMap<>();

        Account(String companyId, String externalAccountId, String processor) {
            this.companyId = companyId;
            this.externalAccountId = externalAccountId;
            this.processor = processor;
        }
    }

    public static class Transaction {
        public final String id;
        public final Date date;
        public final String description;
        public final double amount;
        public final double discount;
        public final int mccCode;
        /** Whether it is only an authorisation request (left out of the simplified history). */
        public boolean pending;

        public Transaction(String id, Date date, String description, double amount, double discount, int mccCode) {
            this.id = id;
            this.date = date;
            this.description = description;
            this.amount = amount;
            this.discount = discount;
            this.mccCode = mccCode;
        }
    }

    public static class Store {
        public final String id;
        public final String merchantName;
        public final double latitude;
        public final double longitude;
        public final String benefitType;

        public Store(String id, String merchantName, double latitude, double longitude, String benefitType) {
            this.id = id;
            this.merchantName = merchantName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.benefitType = benefitType;
        }
    }
}
