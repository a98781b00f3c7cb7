// Stand-in for the payment app's SDK (not served): what the payment app tells about its terminal.
package com.fenlalio.glasssdk.data;

/**
 * Holds a terminal id, currency name and merchant name, fixed by the constructor.
 */
public class POSInfo {
    public static class MerchantData {
        private final String merchantName;

        public MerchantData(String merchantName) {
            this.merchantName = merchantName;
        }

        public String getMerchantName() {
            return merchantName;
        }
    }

    private final String tid;
    private final String currencyName;
    private final MerchantData merchantData;

    public POSInfo(String tid, String currencyName, MerchantData merchantData) {
        this.tid = tid;
        this.currencyName = currencyName;
        this.merchantData = merchantData;
    }

    public String getTID() {
        return tid;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public MerchantData getMerchantData() {
        return merchantData;
    }
}
