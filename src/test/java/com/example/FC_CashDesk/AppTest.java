package com.example.FC_CashDesk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import cardserver.CardServer;
import device.Device;
import device.NfcCards;

/** Runs MainActivity against the card server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcCards.ShadowNdef.class)
public abstract class AppTest {
    static final CardServer server = new CardServer();

    static {
        try {
            System.setProperty("fc.server", "http://127.0.0.1:" + server.start(0));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetServer() throws Exception {
        server.load();
        NfcCards.clear();
    }

    MainActivity launch() {
        Device.prepare(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Lets the main looper run until the condition holds, while server answers arrive. */
    void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out; the screen says: " + text(R.id.displayStatusText));
    }

    /** Half a second for server answers that may come. */
    void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    void press(int... ids) {
        for (int id : ids) {
            if (activity.findViewById(id).isEnabled()) activity.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A QR code of the card, made now, held to the scanner that the QR icon starts. */
    void scan(String card, String check) {
        press(R.id.QR_icon);
        activity.setScannedTagId(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "|" + card + "|" + check);
    }

    /** A press on the showing dialog's button. */
    AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static byte[] uid(String hex) {
        return new BigInteger(hex, 16).toByteArray();
    }

    /** A card held to the reader: its id and the balance stored on it (none: null). */
    void tap(String uid, String card, String balance) {
        tap(NfcCards.hold(uid(uid), new NdefMessage(NdefRecord.createTextRecord("en", NfcCards.text(activity, card, balance)))));
    }

    /** The text of the first record on the card with this UID. */
    static String stored(String uid) {
        return new String(NfcCards.message(uid(uid)).getRecords()[0].getPayload()).substring(3);
    }

    /** Withdraw on the PIN card C00002, confirmed, with this PIN typed on the PIN pad. */
    void withdraw(String pin) {
        press(R.id.btnNewSale);
        tap("04B2C3D4E5", "C00002", null);
        waitFor(() -> activity.findViewById(R.id.btnWithdraw).isEnabled());
        press(R.id.btnWithdraw);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(R.id.PIN_layout));
        type(R.id.otp_view_pin, pin);
    }

    void tap(Tag tag) {
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /** Links with the key and waits for the password prompt of an active terminal. */
    MainActivity signIn(String key, String password) {
        launch();
        type(R.id.otp_view_link, key);
        waitFor(() -> shown(R.id.PASS_layout));
        password(password);
        waitFor(() -> !shown(R.id.PASS_layout));
        return activity;
    }

    /** Types the password and presses the keyboard's Done. */
    void password(String password) {
        type(R.id.otp_view, password);
        ((EditText) activity.findViewById(R.id.otp_view)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
