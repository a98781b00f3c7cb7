/*
 * Checks card handling over NFC: a tap shows the server and on-card balances, a refused card keeps
 * the buttons off, a top-up writes the new balance back to the card, a card taken away before the
 * write leaves a retry dialog, and a withdrawal on the PIN card pays out everything.
 */
package com.example.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import device.NfcCards;

public class NfcTest extends AppTest {
    @Test
    public void tappedCardShowsItsBalances() {
        signIn("AB12CD", "4321");
        tap("04A1B2C3D4", "C00001", "48.00");
        // The server holds 50.00 while the card itself says 48.00, and both are shown.
        waitFor(() -> text(R.id.displayStatusText).contains("Balance: 50.00 EUR"));
        assertTrue(text(R.id.displayStatusText).contains("Balance on card: 48.00 EUR"));
        assertTrue(text(R.id.WorkingMode).contains("C00001"));
        assertTrue(activity.findViewById(R.id.btnWithdraw).isEnabled());
    }

    @Test
    public void cardNotAcceptedKeepsTheButtonsOff() {
        signIn("AB12CD", "4321");
        tap("04C3D4E5F6", "C00003", "10.00");
        waitFor(() -> text(R.id.displayStatusText).equals(activity.getString(R.string.msg_card_not_acc)));
        assertFalse(activity.findViewById(R.id.btnPayment).isEnabled());
        assertFalse(activity.findViewById(R.id.btnWithdraw).isEnabled());
    }

    @Test
    public void topUpWritesTheNewBalanceToTheCard() {
        signIn("AB12CD", "4321");
        tap("04A1B2C3D4", "C00001", "50.00");
        waitFor(() -> activity.findViewById(R.id.btnPayment).isEnabled());
        press(R.id.btnFive, R.id.btnPayment);
        waitFor(() -> text(R.id.displayStatusText).contains("New balance: 55.00 EUR"));
        // The new balance is written to the card while the dialog shows, so the stored text is
        // read only after the dialog closes.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(NfcCards.text(activity, "C00001", "55.00"), stored("04A1B2C3D4"));
        press(R.id.btnNewSale);
        // Tapping the same UID again reads back 55.00, the balance the top-up wrote.
        tap(NfcCards.hold(uid("04A1B2C3D4")));
        waitFor(() -> text(R.id.displayStatusText).contains("Balance on card: 55.00 EUR"));
    }

    @Test
    public void cardTakenAwayBeforeTheWriteKeepsTheRetryDialog() {
        signIn("AB12CD", "4321");
        tap("04A1B2C3D4", "C00001", "50.00");
        waitFor(() -> activity.findViewById(R.id.btnPayment).isEnabled());
        // The card is removed before Payment, so the server credits 55.00 but the card write
        // cannot happen and the dialog stays open.
        NfcCards.takeAway(uid("04A1B2C3D4"));
        press(R.id.btnFive, R.id.btnPayment);
        waitFor(() -> text(R.id.displayStatusText).contains("New balance: 55.00 EUR"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Negative closes the dialog, and the card still holds a C00001 record.
        assertFalse(answer(DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertTrue(stored("04A1B2C3D4").startsWith("C00001|"));
    }

    @Test
    public void withdrawAsksForThePinAndPaysOutTheBalance() {
        signIn("AB12CD", "4321");
        withdraw("2468");
        waitFor(() -> text(R.id.displayStatusText).contains("New balance: 0.00 EUR"));
        // C00002 holds 80.00 on the server, and the whole balance is paid out.
        assertTrue(text(R.id.displayStatusText).contains("Amount: 80.00 EUR"));
    }
}
