// Stand-in for a Braintree PayPal payment request: amount, description and currency.
package com.braintreepayments.api.models;

public class PayPalRequest {

    private final String amount;
    private String billingAgreementDescription;
    private String currencyCode;

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    /**
     * Kept but never read in this stub, unlike Braintree's class, which offers getters for them.
     */
    public PayPalRequest billingAgreementDescription(String description) {
        this.billingAgreementDescription = description;
        return this;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }
}
