// Stand-in for the payment app's SDK (not served): a payment request, made by its builder.
package com.fenlalio.glasssdk;

/**
 * Only the amount, currency, foreign transaction id, operator code and reference are kept; the
 * tipping, branding, receipt, e-receipt and reference-type arguments are dropped, so MyPOSAPI's
 * payment intent carries none of them.
 */
public class MyPOSPayment {
    final double productAmount;
    final Currency currency;
    final String foreignTransactionId;
    final String operatorCode;
    final String reference;

    private MyPOSPayment(Builder builder) {
        productAmount = builder.productAmount;
        currency = builder.currency;
        foreignTransactionId = builder.foreignTransactionId;
        operatorCode = builder.operatorCode;
        reference = builder.reference;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private double productAmount;
        private Currency currency;
        private String foreignTransactionId;
        private String operatorCode;
        private String reference;

        public Builder productAmount(double productAmount) {
            this.productAmount = productAmount;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public Builder tippingModeEnabled(boolean enabled) {
            return this;
        }

        public Builder operatorCode(String operatorCode) {
            this.operatorCode = operatorCode;
            return this;
        }

        public Builder reference(String reference, int referenceType) {
            this.reference = reference;
            return this;
        }

        public Builder mastercardSonicBranding(boolean enabled) {
            return this;
        }

        public Builder visaSensoryBranding(boolean enabled) {
            return this;
        }

        public Builder printMerchantReceipt(int mode) {
            return this;
        }

        public Builder printCustomerReceipt(int mode) {
            return this;
        }

        public Builder eReceiptReceiver(String receiver) {
            return this;
        }

        public MyPOSPayment build() {
            return new MyPOSPayment(this);
        }
    }
}
