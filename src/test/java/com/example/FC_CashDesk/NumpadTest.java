/*
 * Drives Numpad directly with key labels and records what it reports through its listener: the
 * display text and each payment, withdrawal, new-sale or menu call. The tests cover left-to-right
 * evaluation, Del, the sign key, division by zero and which totals reach the top-up and bank
 * calls.
 */
package com.example.FC_CashDesk;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumpadTest {
    private final Numpad numpad = new Numpad(RuntimeEnvironment.getApplication());
    /**
     * Each listener call is recorded here in order, with its amount where it has one.
     */
    private final List<String> calls = new ArrayList<>();
    private String display = "";

    @Before
    public void listen() {
        numpad.setNumpadListener(new NumpadListener() {
            @Override public void updateDisplayText(String text) { display = text; }
            @Override public void NewSale() { calls.add("new sale"); }
            @Override public void ChangeMenu() { calls.add("menu"); }
            @Override public void MakeFCPayment(double value, boolean add, boolean complete) { calls.add("top-up " + value); }
            @Override public void MakeBankPayment(double value) { calls.add("bank " + value); }
            @Override public void ConfirmWithdraw() { calls.add("withdraw"); }
        });
    }

    private void press(String... keys) {
        for (String key : keys) numpad.buttonPressed(key);
    }

    @Test
    public void operatorsRunLeftToRightAndADigitAfterTheResultStartsAnew() {
        // No precedence: 2 + 3 = 5, then 5 × 4 = 20, not 14.
        press("2", "+", "3", "x", "4", "=");
        assertEquals("20.0", display);
        press("-", "5", "=");
        assertEquals("15.0", display);
        // A digit right after a result starts a new entry instead of extending 15.0.
        press("4");
        assertEquals("4", display);
    }

    @Test
    public void trailingOperatorIsDroppedAndGetAmountEvaluates() {
        // The trailing + is dropped, so the amount is 7 × 3 = 21.
        press("7", "x", "3", "+");
        assertEquals(21.0, numpad.getAmount(), 0);
        numpad.clearInputsWrapper();
        assertEquals(0.0, numpad.getAmount(), 0);
    }

    @Test
    public void delRemovesADigitOrAWholeOperator() {
        press("1", "2", "Del");
        assertEquals("1", display);
        // A second operator in a row is ignored.
        press("+", "+");
        assertEquals("1 + ", display);
        press("Del");
        assertEquals("1", display);
        press("+");
        assertEquals("1 + ", display);
    }

    @Test
    public void signTogglesAndDivisionByZeroShowsAnError() {
        press("5", "+/-");
        assertEquals("-5", display);
        // The second toggle brings back 5, then 5 ÷ 0 gives the error text.
        press("+/-", "÷", "0", "=");
        assertEquals("Error: Division by zero", display);
    }

    @Test
    public void divisionByZeroOrALoneDotIsNoAmount() {
        press("8", "÷", "0", "Top-up");
        assertEquals("Error: Division by zero", display);
        // POS pressed over the error is still called, with 0.0, while both Top-up presses send
        // nothing.
        press("POS", "8", "÷", "0", "=", "5");
        assertEquals("5", display);
        numpad.clearInputsWrapper();
        press(".", "Top-up");
        assertEquals(0.0, numpad.getAmount(), 0);
        assertEquals(List.of("bank 0.0"), calls);
    }

    @Test
    public void topUpSendsOnlyAPositiveTotal() {
        // 3 − 3 = 0 is not positive, so no top-up is sent.
        press("3", "-", "3", "Top-up");
        numpad.clearInputsWrapper();
        press("4", ".", "5", "Top-up", "POS", "Withdraw", "New sale", "Show Menu");
        assertEquals(List.of("top-up 4.5", "bank 4.5", "withdraw", "new sale", "menu"), calls);
    }
}
