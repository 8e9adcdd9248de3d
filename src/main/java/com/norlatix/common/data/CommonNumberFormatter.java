/*
 * Groups digits in an editable text into blocks of four separated by spaces, after first passing
 * the text through clean.
 */
package com.norlatix.common.data;

import android.text.Editable;

public class CommonNumberFormatter extends Formatter {
    @Override
    public void format(Editable inputText) {
        clean(inputText);

        if (inputText.length() <= 4) {
            return;
        }

        // Insert a space before every group of four digits after the first
        int position = 0;
        char space = ' ';
        // index counts original characters while position also steps over inserted spaces; with
        // 12345678 one space goes in at offset 4, giving 1234 5678.
        for (int index = 0; position < inputText.length(); index++) {
            if (index % 4 == 0 && index != 0) {
                inputText.insert(position, Character.toString(space));
                position++;
            }

            position++;
        }
    }

    @Override
    public boolean isValidCharacter(char c) {
        return Character.isDigit(c);
    }

    @Override
    public boolean isSeparator(char c) {
        return c == ' ';
    }

    @Override
    public boolean isValid(String number) {
        return true;
    }
}
