/*
 * Acts as a calculator keypad that turns button labels into an arithmetic expression and a sale
 * amount, and hands actions to a NumpadListener. buttonPressed compares each label with localized
 * resource strings; matches trigger listener actions, and other labels edit the expression.
 * Committed tokens live in inputArray, each followed by a space (for example "12 + 3 x "), while
 * currentInput holds the number being typed. finalizeInputArray merges the two, and
 * performCalculations evaluates them left to right into SumSale, then puts the result back into
 * currentInput. The flags allowOperator and nextInputClears decide whether an operator may follow
 * and whether the next digit starts over.
 */
package com.example.FC_CashDesk;

import android.content.Context;

public class Numpad {
    /**
     * Digits, dot and optional leading minus of the number being typed, capped at 18 characters by
     * appendNum. It also holds the last result or the division error text.
     */
    private String currentInput = "";
    /**
     * Last calculated amount: 0 when the expression does not parse or divides by zero. It is what
     * the payment callbacks and getAmount receive.
     */
    private double SumSale = 0;
    /**
     * Committed tokens alternating number and operator, each followed by one space.
     */
    private final StringBuilder inputArray = new StringBuilder();
    /**
     * Lets handleInput accept an operator; it is set after digits, results and clears.
     */
    private boolean allowOperator = false;
    /**
     * Set after a result, an error or a clear, so the next digit discards the old content instead
     * of appending to it.
     */
    private boolean nextInputClears = false;

    private NumpadListener listener;
    /**
     * Used only to read the button labels for comparison.
     */
    private Context context;

    // Konstruktor, który przyjmuje kontekst
    public Numpad(Context context) {
        this.context = context;
    }

    public void setNumpadListener(NumpadListener listener) {
        this.listener = listener;
    }

    private void updateDisplay(String text) {
        // With no listener set, display updates are dropped.
        if (listener != null) {
            listener.updateDisplayText(text);
        }
    }

    public void buttonPressed(String buttonText) {
        // Only a digit resets; an operator after a result keeps that result as the left operand.
        if (nextInputClears && Character.isDigit(buttonText.charAt(0))) {
            currentInput = "";
            inputArray.setLength(0);
            nextInputClears = false;
        }

        // Pobranie tekstów z zasobów
        String clearText = context.getString(R.string.numpad_clear);
        String delText = context.getString(R.string.numpad_del);
        String newSaleText = context.getString(R.string.numpad_newsale);
        String showMenuText = context.getString(R.string.numpad_show_menu);
        String showNumpadText = context.getString(R.string.numpad_show_numpad);
        String withdrawText = context.getString(R.string.btn_withdraw);
        String topupText = context.getString(R.string.btn_topup);
        String posText = context.getString(R.string.btn_POS);

        if (buttonText.equals(clearText)) {
            //Przypisanie Clear do nowej sprzedaży
            listener.NewSale();
        } else if (buttonText.equals(delText)) {
            deleteInput();
        } else if (buttonText.equals(newSaleText)) {
            if (listener != null) listener.NewSale();
        } else if (buttonText.equals(showMenuText) || buttonText.equals(showNumpadText)) {
            if (listener != null) listener.ChangeMenu();
        } else if (buttonText.equals(withdrawText)) {
            if (listener != null) listener.ConfirmWithdraw();
        } else if (buttonText.equals(topupText)) {
            // Top-up evaluates the expression first and calls the listener only for a positive
            // amount, so "10 - 15" giving -5 produces no call.
            if (!inputArray.toString().trim().isEmpty() || !currentInput.isEmpty()) {
                finalizeInputArray();
                performCalculations();
                if (listener != null && SumSale > 0) {
                    listener.MakeFCPayment(SumSale, true,true);
                }
            }
        } else if (buttonText.equals(posText)) {
            if (!inputArray.toString().trim().isEmpty() || !currentInput.isEmpty()) {
                finalizeInputArray();
                performCalculations();
                // Unlike top-up, the card payment is sent even when the amount is zero or
                // negative.
                if (listener != null) listener.MakeBankPayment(SumSale);
            }
        } else {
            switch (buttonText) {
                case ".":
                    appendDot();
                    break;
                case "=":
                    // "=" needs committed tokens; a lone typed number such as "5" is left as it
                    // is.
                    if (!inputArray.toString().trim().isEmpty()) {
                        finalizeInputArray();
                        performCalculations();
                    }
                    break;
                case "+/-":
                    appendPosNeg();
                    break;
                default:
                    // With committed tokens but no number being typed, an operator goes to
                    // handleOperatorInput, which ignores it if the expression already ends in an
                    // operator, so "5 + " then "x" stays "5 + ".
                    if(!inputArray.toString().isEmpty() && currentInput.isEmpty() && "+-x÷".contains(buttonText)){
                        handleOperatorInput(buttonText);
                    } else{
                        handleInput(buttonText);
                    }
            }
        }
        // The display always shows committed tokens followed by the number in progress.
        updateDisplay(inputArray + currentInput);
    }

    private void handleInput(String buttonText) {
        //Zapobiega dodawaniu kropki jako pierwszy znak,
        // ale na to pozwala, jeśli pierwszy znak to liczba
        if (currentInput.isEmpty() && !Character.isDigit(buttonText.charAt(0))) {
            return;
        }
        if (Character.isDigit(buttonText.charAt(0)) || buttonText.equals(".")) {
            appendNum(buttonText);
            allowOperator = true;
        } else if ("+-x÷".contains(buttonText) && (allowOperator || nextInputClears)) {
            appendOperator(buttonText);
            allowOperator = false;
            nextInputClears = false;
        }
    }

    private void handleOperatorInput(String buttonText) {
        boolean stringEndsWithOperator = inputArray.length() > 0 && "+-x÷".contains(String.valueOf(inputArray.charAt(inputArray.length() - 1)));
        // Nothing is appended when the buffer already ends in " op ".
        if (!endsWithOperator() && (!currentInput.isEmpty() || stringEndsWithOperator)) {
            appendOperator(buttonText);
            nextInputClears = false;
        }
    }

    private void deleteInput() {
        // Delete removes, in order of preference, one typed character, the last operator, or the
        // last committed number.
        if (!currentInput.isEmpty()) {
            currentInput = currentInput.substring(0, currentInput.length() - 1);
        } else if (endsWithOperator()) {
            // The last three characters are " op ". For "12 + 3 x " this leaves "12 + 3"; the 3
            // then moves back into currentInput and inputArray becomes "12 + ".
            inputArray.delete(inputArray.length() - 3, inputArray.length());
            // The number before it becomes the one being typed again, so an operator can follow.
            int lastSpace = inputArray.lastIndexOf(" ");
            currentInput = inputArray.substring(lastSpace + 1);
            inputArray.setLength(lastSpace + 1);
            allowOperator = true;
        } else if (inputArray.length() > 0 && (Character.isDigit(inputArray.charAt(inputArray.length() - 1)) || inputArray.charAt(inputArray.length() - 1) == '.')) {
            // A trailing committed number is cut back to the previous space, or the whole buffer
            // goes when there is no space.
            int lastOperatorIndex = inputArray.lastIndexOf(" ");
            if (lastOperatorIndex >= 0) {
                inputArray.delete(lastOperatorIndex + 1, inputArray.length());
            } else {
                inputArray.setLength(0);
            }
            currentInput = "";
        } else if (inputArray.length() > 0) {
            // Any other trailing character is removed one at a time.
            inputArray.deleteCharAt(inputArray.length() - 1);
        }
    }

    private boolean endsWithOperator() {
        return inputArray.length() >= 3 && inputEndsWithEmptyChar();
    }

    private void appendNum(String num) {
        // Extra characters past 18 are ignored; the sign and the dot count toward the limit.
        if (currentInput.length() < 18) {
            currentInput += num;
        }
    }

    private void appendOperator(String operator) {
        // A number is committed before the operator only when one is being typed.
        if (!currentInput.isEmpty()) {
            inputArray.append(currentInput).append(" ");
        }
        inputArray.append(operator).append(" ");
        currentInput = "";
        allowOperator = false; // Resetowanie po dodaniu operatora
    }

    private void appendDot() {
        // A second dot in the same number is ignored. A dot with nothing typed leaves "." alone,
        // which finalizeInputArray later strips.
        if (!currentInput.contains(".")) {
            currentInput += ".";
        }
    }

    private void appendPosNeg() {
        // The sign toggles only on a number starting with a digit or minus, so empty input, "." or
        // the error text is left unchanged.
        if (!currentInput.isEmpty() && (Character.isDigit(currentInput.charAt(0)) || currentInput.charAt(0) == '-')) {
            if (currentInput.charAt(0) != '-') {
                currentInput = "-" + currentInput;
            } else {
                currentInput = currentInput.substring(1);
            }
        }
    }

    private boolean inputEndsWithEmptyChar() {
        // True when the buffer ends in space, operator, space, the pattern appendOperator leaves
        // after a number.
        return inputArray.length() >= 3 &&
                Character.isWhitespace(inputArray.charAt(inputArray.length() - 1)) &&
                "+-x÷".contains(String.valueOf(inputArray.charAt(inputArray.length() - 2))) &&
                Character.isWhitespace(inputArray.charAt(inputArray.length() - 3));
    }

    private void finalizeInputArray() {
        if (!currentInput.isEmpty()) {
            inputArray.append(currentInput);
            currentInput = "";
        }
        // split drops trailing empty strings, so "5 + " gives ["5", "+"]. An empty buffer gives
        // [""], which contains() also matches, and Math.max keeps the length at 0.
        String[] parts = inputArray.toString().split(" ");
        String lastElement = parts[parts.length - 1];
        // A trailing operator or a lone dot is cut off with its space, if any, so "5 + " becomes
        // "5" and "." becomes "" before parsing.
        if ("+-x÷.".contains(lastElement)) {
            inputArray.setLength(Math.max(0, inputArray.length() - lastElement.length() - 1));
        }
    }

    private void performCalculations() {
        String[] parts = inputArray.toString().split(" ");
        // A number token that does not parse, such as nothing, a lone "-" or the division error
        // text, leaves nothing to calculate.
        for (int i = 0; i < parts.length; i += 2) {
            try {
                Double.parseDouble(parts[i]);
            } catch (NumberFormatException e) {
                SumSale = 0;
                clearInputs();
                return;
            }
        }
        // parts[0] is known to parse, because the loop above checked every even index.
        double result = Double.parseDouble(parts[0]);
        SumSale = result;

        // After finalizeInputArray has removed a trailing operator, this check passes when the
        // last token parses as a number.
        if (parts.length >= 1 && isValidMathExpression(parts)) {
            // Evaluation runs strictly left to right with no precedence, so "2 + 3 x 4" gives 20,
            // not 14.
            for (int i = 1; i < parts.length - 1; i += 2) {
                String operator = parts[i];
                double value = Double.parseDouble(parts[i + 1]);
                switch (operator) {
                    case "+": result += value; break;
                    case "-": result -= value; break;
                    case "x": result *= value; break;
                    case "÷":
                        if (value != 0) {
                            result /= value;
                        } else {
                            // On division by zero the error text is shown as currentInput, no
                            // amount is left, and the next digit starts a new number.
                            currentInput = "Error: Division by zero";
                            SumSale = 0;
                            nextInputClears = true;
                            inputArray.setLength(0);
                            updateDisplay(currentInput);
                            return;
                        }
                        break;
                }
            }
            SumSale = result;
            // The result becomes the new currentInput, so an operator goes on from it, for example
            // "5.0" then "+", while a digit starts a new number.
            currentInput = String.valueOf(result);
            inputArray.setLength(0);
            allowOperator = true;
            nextInputClears = true;
        } else {
            clearInputs();
        }
    }

    /**
     * A final operator or dot passes only when the token before it is also an operator; otherwise
     * the last token must parse as a number.
     */
    private boolean isValidMathExpression(String[] parts) {
        int length = parts.length;
        String lastElement = parts[length - 1];

        if ("+-x÷.".contains(lastElement)) {
            return length > 1 && "+-x÷".contains(parts[length - 2]);
        }

        try {
            Double.parseDouble(lastElement);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Resets the expression and display but leaves SumSale as it was.
     */
    private void clearInputs() {
        currentInput = "";
        inputArray.setLength(0);
        updateDisplay("");
        nextInputClears = true; //Flagga do czyszczenia
        allowOperator = true; //Zapewnia możliwość kontynuowania dodawania wartości
    }

    public void clearInputsWrapper() {
        // Gives outside callers the same reset and flags as an internal clear.
        clearInputs();
    }

    public void setDefaultNumber(double defaultNumber) {
        // Seeds the keypad as if the amount had been typed; since nextInputClears is false, digits
        // append, so 12.5 followed by "3" becomes "12.53".
        SumSale = defaultNumber;
        currentInput = String.valueOf(defaultNumber);
        inputArray.setLength(0);
        allowOperator = true;
        nextInputClears = false;
        updateDisplay(inputArray + currentInput);
    }

    // Metoda publiczna do uzyskania aktualnej kwoty
    public double getAmount() {
        // Reading the amount evaluates and consumes any pending expression, leaving the result in
        // currentInput as "=" would. With nothing entered, it reports 0.
        if (inputArray.length() > 0 || !currentInput.isEmpty()) {
            finalizeInputArray();
            performCalculations();
        } else {
            SumSale = 0;
        }
        return SumSale;
    }
}
