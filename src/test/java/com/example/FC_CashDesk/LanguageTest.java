/*
 * Switches the language to Bulgarian and checks that the recreated activity asks for the password
 * again, shows Bulgarian labels, and gets the server's card-mismatch message in Bulgarian.
 */
package com.example.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import org.junit.Test;

import device.NfcCards;

public class LanguageTest extends AppTest {
    @Test
    public void bulgarianFlagRecreatesInBulgarianAndTheServerAnswersInIt() {
        signIn("AB12CD", "4321");
        press(R.id.icon_lang_bg);
        // The flag recreates the activity, so the reference is fetched again from the controller.
        activity = controller.get();
        waitFor(() -> shown(R.id.PASS_layout));
        assertEquals("Зареждане", text(R.id.btnPayment));
        password("4321");
        waitFor(() -> !shown(R.id.PASS_layout));
        // An unknown UID carrying only a card number, with no balance, is rejected as not
        // matching.
        tap(NfcCards.hold(uid("04FFFFFFFF"), new NdefMessage(NdefRecord.createTextRecord("en", "C00001"))));
        waitFor(() -> text(R.id.displayStatusText).contains("Картата не съвпада"));
        assertTrue(text(R.id.WorkingMode).startsWith("Карта"));
    }
}
