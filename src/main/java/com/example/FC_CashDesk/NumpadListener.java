/*
 * Callbacks Numpad uses for display text, new sale, menu switching, withdrawal and payments.
 */
package com.example.FC_CashDesk;

public interface NumpadListener {
    void updateDisplayText(String text);
    void NewSale();
    void ChangeMenu();
    void MakeFCPayment(double value, boolean addPayment, boolean completePayment);
    void MakeBankPayment(double value);
    void ConfirmWithdraw();
}
