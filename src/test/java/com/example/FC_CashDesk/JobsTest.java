/*
 * Drives MainActivity through its timed and panel-level behaviour: the splash, the lockouts after
 * five failures, keypad arithmetic, QR and amount limits, bank-card payments through the payment
 * app, the status panel's sums, idle timers, unlinking and NFC settings. Each test first signs in
 * through the base class helpers, which link a key, enter the password and wait for the server's
 * answers on the main looper. Timed behaviour is checked by moving the looper's clock forward with
 * idleFor rather than sleeping, while server replies still need waitFor's real-time polling.
 */
package com.example.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import device.NfcCards;

public class JobsTest extends AppTest {
    /**
     * Advances the main looper's clock, so delayed posts within that span run at once without real
     * waiting.
     */
    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Card C00001 holds 50.00; the Payment button turning on shows that the server has answered
     * the card check.
     */
    private void checkCard() {
        tap("04A1B2C3D4", "C00001", "50.00");
        waitFor(() -> activity.findViewById(R.id.btnPayment).isEnabled());
    }

    @Test
    public void splashFadesAfterTwoSeconds() {
        launch();
        assertTrue(shown(R.id.startScreen));
        // Three seconds passes the two-second splash delay with a second to spare.
        idleFor(3);
        assertFalse(shown(R.id.startScreen));
    }

    @Test
    public void fiveWrongKeysLockTheLinkScreen() {
        launch();
        for (int i = 0; i < 5; i++) {
            // Clearing the status first makes the wait below see this attempt's message, not the
            // one left by the previous attempt.
            type(R.id.LinkStatus, "");
            type(R.id.otp_view_link, "ZZZZZZ");
            waitFor(() -> !text(R.id.LinkStatus).isEmpty());
        }
        assertTrue(text(R.id.LinkStatus), text(R.id.LinkStatus).contains("5 times"));
        assertTrue(shown(R.id.close_button));
        assertFalse(activity.findViewById(R.id.otp_view_link).isEnabled());
    }

    @Test
    public void fiveWrongPasswordsLockTheTerminal() {
        launch();
        type(R.id.otp_view_link, "AB12CD");
        waitFor(() -> shown(R.id.PASS_layout));
        for (int i = 0; i < 5; i++) {
            // Emptied for the same reason as the link status above, so each wait sees a fresh
            // answer.
            type(R.id.pin_text, "");
            password("0000");
            waitFor(() -> !text(R.id.pin_text).isEmpty());
        }
        assertTrue(text(R.id.pin_text), text(R.id.pin_text).contains("5 times"));
        assertTrue(shown(R.id.close_button1));
    }

    @Test
    public void statusShowsTheNameCutTo20() {
        signIn("AB12CD", "4321");
        String page = shadowOf((WebView) activity.findViewById(R.id.termStatus)).getLastLoadData().data;
        // The terminal name is cut to 20 characters, so the markup tag follows straight after
        // "Cashie".
        assertTrue(page.contains("Main Entrance Cashie<"));
    }

    @Test
    public void keypadCalculates() {
        signIn("AB12CD", "4321");
        // Operators run left to right: 12 + 3 = 15, then 15 × 2 = 30.
        press(R.id.btnOne, R.id.btnTwo, R.id.btnAdd, R.id.btnThree, R.id.btnMultiply, R.id.btnTwo, R.id.btnEquals);
        assertEquals("30.0", text(R.id.displayEditText));
        // Del after an operator removes the operator, leaving the result unchanged.
        press(R.id.btnSubtract, R.id.btnDel);
        assertEquals("30.0", text(R.id.displayEditText));
        press(R.id.btnNewSale, R.id.btnEight, R.id.btnDivide, R.id.btnZero, R.id.btnEquals);
        assertEquals("Error: Division by zero", text(R.id.displayEditText));
        press(R.id.btnNewSale, R.id.btnSeven, R.id.btnDecimal, R.id.btnFive);
        assertEquals("7.5", text(R.id.displayEditText));
        press(R.id.btnMenu);
        assertEquals("Show Numpad", text(R.id.btnMenu));
        press(R.id.btnMenu);
        assertEquals("Show Menu", text(R.id.btnMenu));
    }

    @Test
    public void badOrOldQrCodeIsRefused() {
        signIn("AB12CD", "4321");
        press(R.id.QR_icon);
        // A code stamped three minutes ago is refused as too old; the next one has no time and
        // check fields at all.
        activity.setScannedTagId(LocalTime.now().minusMinutes(3).format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "|QR0005|k9X2");
        assertTrue(text(R.id.displayStatusText).startsWith(activity.getString(R.string.msg_errQR)));
        press(R.id.QR_icon);
        activity.setScannedTagId("QR0005");
        assertTrue(text(R.id.displayStatusText).startsWith(activity.getString(R.string.msg_errQR)));
    }

    @Test
    public void topUpOver1000IsNotSent() {
        signIn("AB12CD", "4321");
        checkCard();
        // 1500 is over the limit, so the top-up is refused on the terminal; rechecking the card
        // shows the balance still at 50.00.
        press(R.id.btnOne, R.id.btnFive, R.id.btnZero, R.id.btnZero, R.id.btnPayment);
        assertTrue(text(R.id.displayStatusText).contains(activity.getString(R.string.msg_amountEx)));
        press(R.id.btnNewSale);
        checkCard();
        assertTrue(text(R.id.displayStatusText).contains("Balance: 50.00"));
    }

    @Test
    public void bankCardTopUpIsCreditedWhenApproved() {
        signIn("AB12CD", "4321");
        checkCard();
        press(R.id.btnFive, R.id.btnPOS);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.fenlalio.top", request.intent.getPackage());
        // The typed 5 reaches the payment app as the double amount extra.
        assertEquals(5.0, request.intent.getDoubleExtra("amount", 0), 0);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("status", 0).putExtra("transaction_approved", true));
        // Approval credits the card on the server, 50 + 5 = 55, and the sale is recorded as the
        // first stored sum.
        waitFor(() -> text(R.id.displayStatusText).contains("New balance: 55.00 EUR"));
        assertEquals("5.0", activity.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).getString("sum_sale_0", null));
    }

    @Test
    public void bankCardDeclinedOrCancelledCreditsNothing() {
        signIn("AB12CD", "4321");
        checkCard();
        press(R.id.btnFive, R.id.btnPOS);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("status", 0).putExtra("transaction_approved", false).putExtra("response_code", "51"));
        // A decline shows the error text followed by the payment app's response code.
        assertTrue(text(R.id.displayStatusText).endsWith(activity.getString(R.string.pos_payment_err) + "51"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(text(R.id.displayStatusText).endsWith(activity.getString(R.string.pos_trans_cnl)));
    }

    @Test
    public void withoutThePaymentAppPosSaysSo() {
        signIn("AB12CD", "4321");
        checkCard();
        // With the payment app removed, the POS press puts the missing-app text on the Payment
        // button and leaves POS off for the next sale.
        shadowOf(activity.getPackageManager()).deletePackage("com.fenlalio.top");
        press(R.id.btnFive, R.id.btnPOS);
        assertEquals(activity.getString(R.string.no_bank_pos), text(R.id.btnPayment));
        press(R.id.btnNewSale);
        checkCard();
        assertFalse(activity.findViewById(R.id.btnPOS).isEnabled());
    }

    @Test
    public void statusPanelShowsCodesOnceAndTheSalesSums() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        // Seeds two earlier sales: 500 forty days ago, which falls out of the 30-day window, and
        // 100 ten days ago.
        app.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit().putInt("counter", 2)
                .putString("sum_sale_0", "500").putLong("date_0", now - 40 * day)
                .putString("sum_sale_1", "100").putLong("date_1", now - 10 * day).commit();
        signIn("AB12CD", "4321");
        for (int i = 0; i < 2; i++) {
            // The lost card is tapped twice, yet its error must appear only once in the panel.
            tap("04D4E5F6A7", "C00004", null);
            waitFor(() -> text(R.id.displayStatusText).contains("Lost card"));
        }
        withdraw("1111");
        waitFor(() -> text(R.id.displayStatusText).contains("Wrong PIN"));
        press(R.id.iconStatus);
        assertTrue(shown(R.id.displayMessage));
        String blocked = activity.getString(R.string.msg_err5), info = text(R.id.infoMessage);
        assertTrue(info, info.contains(blocked + "\n✗ " + activity.getString(R.string.msg_err4)));
        // First and last positions of the blocked-card text match, so it is listed once.
        assertEquals(info.indexOf(blocked), info.lastIndexOf(blocked));
        press(R.id.iconStatus);
        waitFor(() -> shown(R.id.NumPad));
        checkCard();
        press(R.id.btnTwo, R.id.btnZero, R.id.btnPayment);
        waitFor(() -> text(R.id.displayStatusText).contains("New balance: 70.00"));
        withdraw("2468");
        waitFor(() -> text(R.id.displayStatusText).contains("New balance: 0.00"));
        press(R.id.iconStatus);
        // Moving the clock past 30 seconds lets the open panel's delayed refresh run before the
        // sums are read.
        idleFor(31);
        // Today: top-up 20 and withdrawal 80 give 20 − 80 = −60; thirty days add the 100 sale, 100
        // − 60 = 40, and the 40-day-old entry is removed.
        waitFor(() -> text(R.id.infoMessage).contains("Sales today: 2\nSum today: -60.00"));
        assertTrue(text(R.id.infoMessage).contains("Sales in 30 days: 3\nSum in 30 days: 40.00"));
        assertFalse(app.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).contains("date_0"));
    }

    @Test
    public void closingThePanelCancelsItsStatusRetry() {
        signIn("AB12CD", "4321");
        // Opens and closes the panel at once; after 31 seconds the card balance must still be on
        // screen, which a status retry would have replaced.
        press(R.id.iconStatus, R.id.iconStatus);
        waitFor(() -> shown(R.id.NumPad));
        checkCard();
        idleFor(31);
        settle();
        assertTrue(text(R.id.displayStatusText).contains("Balance: 50.00"));
    }

    @Test
    public void fixedPriceTapPaysThePrice() {
        signIn("FP55XY", "5555");
        // This terminal has a fixed price, already in the display after sign-in.
        assertEquals("2.5", text(R.id.displayEditText));
        tap("04A1B2C3D4", "C00001", "50.00");
        waitFor(() -> text(R.id.displayStatusText).contains("Amount: 2.50 EUR"));
        assertTrue(text(R.id.displayStatusText).contains("C00001"));
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The card is written after the dialog closes: 50.00 − 2.50 = 47.50.
        assertEquals(NfcCards.text(activity, "C00001", "47.50"), stored("04A1B2C3D4"));
    }

    @Test
    public void unlinkClearsTheStoredKey() {
        signIn("AB12CD", "4321");
        press(R.id.iconStatus, R.id.unlink_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the unlink removes the stored key, and the status page then reports an
        // unknown terminal.
        assertNull(SecureStorageManager.getEncKey(activity));
        waitFor(() -> text(R.id.infoMessage).contains(activity.getString(R.string.msg_err1)));
        String page = shadowOf((WebView) activity.findViewById(R.id.termStatus)).getLastLoadData().data;
        assertTrue(page.contains("Unknown terminal"));
    }

    @Test
    public void nfcSwitchedOffOffersItsSettings() {
        signIn("AB12CD", "4321");
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        // Pausing and resuming makes the activity check NFC again, and the dialog's positive
        // button opens the NFC settings screen.
        controller.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.NFC_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void advertShowsAfterFiveIdleMinutesAndATapHidesIt() {
        signIn("AB12CD", "4321");
        // At 299 seconds no advert shows; two seconds more crosses five minutes.
        idleFor(299);
        assertFalse(shown(R.id.Advert_main));
        idleFor(2);
        assertTrue(shown(R.id.Advert_main));
        press(R.id.Advert_main);
        assertFalse(shown(R.id.Advert_main));
    }

    @Test
    public void saleIsClearedAfterAMinuteWithoutKeys() {
        signIn("AB12CD", "4321");
        checkCard();
        press(R.id.btnFive);
        // At 59 seconds the typed 5 remains; after 61 the sale is cleared back to the waiting
        // message.
        idleFor(59);
        assertEquals("5", text(R.id.displayEditText));
        idleFor(2);
        assertEquals("", text(R.id.displayEditText));
        assertEquals(activity.getString(R.string.msg_waitingFC), text(R.id.displayStatusText));
    }
}
