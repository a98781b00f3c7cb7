// Stand-in for the payment app's SDK (not served): it asks nothing of a real payment terminal;
// it names a fixed terminal and starts the payment app (com.fenlalio.top) for a result.
package com.fenlalio.glasssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenlalio.glasssdk.data.POSInfo;

public class MyPOSAPI {
    public static final String PAYMENT_APP = "com.fenlalio.top";

    public interface OnPOSInfoListener {
        void onReceive(POSInfo posInfo);
    }

    public static void registerPOSInfo(Context context, OnPOSInfoListener listener) {
        listener.onReceive(new POSInfo("00000001", Currency.EUR.name(), new POSInfo.MerchantData("Cash Desk")));
    }

    public static void openPaymentActivity(Activity activity, MyPOSPayment payment, int requestCode) {
        Intent intent = new Intent(PAYMENT_APP + ".PAYMENT").setPackage(PAYMENT_APP)
                .putExtra("amount", payment.productAmount)
                .putExtra("currency", payment.currency.name())
                .putExtra("foreign_transaction_id", payment.foreignTransactionId)
                .putExtra("reference", payment.reference)
                .putExtra("operator_code", payment.operatorCode);
        activity.startActivityForResult(intent, requestCode);
    }
}
