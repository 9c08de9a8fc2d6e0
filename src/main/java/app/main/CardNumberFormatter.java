/*
 * Attaches a TextWatcher that keeps a card number field in the form of four blocks of four digits
 * joined by dashes, at most 19 characters. After each edit, text that does not already fit that
 * form is rebuilt from its first 16 digits and written back. The rewrite fires the watcher again,
 * but the rebuilt text passes the check, so the cycle stops there.
 */
package app.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public class CardNumberFormatter {

    public static void addCardNumberFormatting(final TextView cardNumberEditText) {

        final int FIXED_CARD_NUMBER_SIZE = 16;
        final int BLOCK_SIZE = 4;
        final char separator = '-';
        final int formattedCardNumberSize = 19;

        cardNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            private char[] extractCardNumberBeforeFormatting(Editable editable) {
                // Unfilled slots stay as char 0, which formatCardNumberToTextView skips; any
                // digits past the sixteenth are dropped.
                char[] buffer = new char[FIXED_CARD_NUMBER_SIZE];
                int i = 0, len = 0;
                while (i < editable.length() && len < buffer.length) {
                    char ch = editable.charAt(i);
                    if (Character.isDigit(ch)) {
                        buffer[len++] = ch;
                    }
                    i++;
                }
                return buffer;
            }

            private String formatCardNumberToTextView(char[] cardNumberBuffer) {

                StringBuilder formattedBuffer = new StringBuilder();

                for (int i = 0; i < cardNumberBuffer.length; i++) {
                    char ch = cardNumberBuffer[i];
                    if (ch != 0) {
                        formattedBuffer.append(ch);
                        // A dash follows every fourth digit except the last. So "12345" becomes
                        // "1234-5" and "1234" becomes "1234-", while 16 digits give 19 characters
                        // with no trailing dash.
                        if (i > 0 && i < cardNumberBuffer.length - 1 && (i + 1) % BLOCK_SIZE == 0) {
                            formattedBuffer.append(separator);
                        }
                    }
                }
                return formattedBuffer.toString();
            }

            private boolean isFormattedCardText(Editable editable) {

                boolean correctSize = editable.length() <= formattedCardNumberSize;
                for (int i = 0; i < editable.length(); i++) {

                    // masking only if we are in the right index and we only allow digits otherwise
                    if (i > 0 && (i + 1) % (BLOCK_SIZE + 1) == 0) {
                        correctSize &= separator == editable.charAt(i);
                    } else {
                        correctSize &= Character.isDigit(editable.charAt(i));
                    }
                }
                return correctSize;
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!isFormattedCardText(editable)) {

                    char[] cardNumberBuffer = extractCardNumberBeforeFormatting(editable);
                    String cardNumberFormatted = formatCardNumberToTextView(cardNumberBuffer);
                    editable.replace(0, editable.length(), cardNumberFormatted);
                }
            }
        });
    }
}
