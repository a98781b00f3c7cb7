/*
 * Runs linking, password and card checks against the local card server: a right key stores the
 * terminal serial, a wrong or inactive one is refused, a failed status query retries after 30
 * seconds, and a QR check leads to a top-up.
 */
package com.example.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class ServerTest extends AppTest {
    @Test
    public void rightKeyLinksAndQueriesStatus() {
        launch();
        // The key is typed in lower case and still links.
        type(R.id.otp_view_link, "ab12cd");
        waitFor(() -> shown(R.id.PASS_layout));
        // The serial comes back only through the key stored at linking.
        assertEquals("T-1001", SecureStorageManager.getSerialNumber(activity, SecureStorageManager.getEncKey(activity)));
        assertFalse(shown(R.id.GetUser));
    }

    @Test
    public void wrongKeyShowsTheServersError() {
        launch();
        type(R.id.otp_view_link, "ZZZZZZ");
        waitFor(() -> text(R.id.LinkStatus).endsWith("Unknown link key"));
        assertTrue(shown(R.id.GetUser));
        assertEquals(null, SecureStorageManager.getEncKey(activity));
    }

    @Test
    public void inactiveTerminalIsNotAvailable() {
        launch();
        type(R.id.otp_view_link, "IN77QQ");
        waitFor(() -> text(R.id.infoMessage).contains(activity.getString(R.string.msg_err10)));
        assertEquals(activity.getString(R.string.msg_FC_NA), text(R.id.displayStatusText));
        assertFalse(shown(R.id.PASS_layout));
        // Counts Volley dispatcher threads before and after 31 seconds; an equal count shows no
        // new request queue started for an inactive terminal.
        long volleyThreads = volleyThreads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle();
        assertEquals(volleyThreads, volleyThreads());
    }

    /** The request queues' dispatcher threads that are running. */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void failedStatusQueryRetriesAfter30Seconds() throws Exception {
        signIn("AB12CD", "4321");
        int port = Integer.parseInt(System.getProperty("fc.server").replaceAll(".*:", ""));
        server.stop();
        try {
            press(R.id.iconStatus, R.id.iconStatus);
            waitFor(() -> text(R.id.displayStatusText).equals(activity.getString(R.string.msg_FC_NA)));
        } finally {
            // Restarts on the same port even if the wait fails, so the URL set for all tests stays
            // valid.
            server.start(port);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 seconds the retried status query reaches the restarted server and the waiting
        // message returns.
        waitFor(() -> text(R.id.displayStatusText).equals(activity.getString(R.string.msg_waitingFC)));
    }

    @Test
    public void rightPasswordHidesThePrompt() {
        signIn("AB12CD", "4321");
        assertTrue(shown(R.id.iconStatus));
        assertEquals(activity.getString(R.string.pin_correctP), text(R.id.pin_text));
    }

    @Test
    public void wrongPasswordAsksAgain() {
        launch();
        type(R.id.otp_view_link, "AB12CD");
        waitFor(() -> shown(R.id.PASS_layout));
        password("0000");
        waitFor(() -> text(R.id.pin_text).startsWith("Wrong password"));
        assertTrue(shown(R.id.PASS_layout));
    }

    @Test
    public void qrCardCheckShowsBalanceAndTopUpAddsTheAmount() {
        signIn("AB12CD", "4321");
        // The scan helper stamps the code with the current time, so it is not refused as old.
        scan("QR0005", "k9X2");
        waitFor(() -> text(R.id.displayStatusText).contains("25.00 EUR"));
        assertTrue(text(R.id.WorkingMode).contains("QR0005"));
        assertTrue(activity.findViewById(R.id.btnPayment).isEnabled());
        press(R.id.btnTwo, R.id.btnZero, R.id.btnPayment);
        // 25.00 plus the typed 20.00 gives 45.00.
        waitFor(() -> text(R.id.displayStatusText).contains("45.00 EUR"));
        assertTrue(text(R.id.displayStatusText).contains("20.00 EUR"));
    }
}
