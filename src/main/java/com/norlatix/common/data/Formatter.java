/*
 * Keeps text in a format that subclasses define: they decide which characters are valid and which
 * are separators, and they implement format. This base class strips invalid characters, counts
 * valid ones and attaches a watcher to an EditText. The watcher reformats the whole text after
 * each user edit. If the user types or deletes a separator, formatting stops until the field is
 * emptied.
 */
package com.norlatix.common.data;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class Formatter {

    class FormattingTextWatcher implements TextWatcher {

        /**
         * Set as soon as the user inserts or removes a separator, and cleared only by
         * afterTextChanged once the text is empty.
         */
        private boolean mStopFormatting;
        /**
         * True while format runs, so the callbacks fired by its own edits are ignored rather than
         * re-entering format.
         */
        private boolean mSelfChange = false;

        private boolean hasSeparator(CharSequence s, int start, int count) {
            for (int i = start; i < start + count; i++) {
                char c = s.charAt(i);
                if (isSeparator(c)) {
                    return true;
                }
            }
            return false;
        }

        private void stopFormatting() {
            mStopFormatting = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mStopFormatting) {
                // Stays stopped unless the field is now empty, so clearing the field turns
                // formatting back on for the next edit.
                mStopFormatting = !(s.length() == 0);
                return;
            }

            if (mSelfChange) {
                return;
            }
            mSelfChange = true;
            format(s);
            mSelfChange = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mSelfChange || mStopFormatting) {
                return;
            }
            // Checks the count characters about to be removed from start, so deleting a separator
            // turns formatting off.
            if (count > 0 && hasSeparator(s, start, count)) {
                stopFormatting();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mSelfChange || mStopFormatting) {
                return;
            }
            // Checks the count characters just inserted at start, so typing or pasting a separator
            // turns formatting off before afterTextChanged runs.
            if (count > 0 && hasSeparator(s, start, count)) {
                stopFormatting();
            }
        }

    }

    public void bindFormattingTextWatcher(EditText input) {
        input.addTextChangedListener(new FormattingTextWatcher());
    }

    public String clean(String string) {
        Editable editable = new SpannableStringBuilder(string);
        clean(editable);
        return editable.toString();
    }

    public void clean(Editable editable) {
        // i moves forward only past kept characters. After a delete, the next character shifts
        // into position i, so with '-' invalid, "a-b" becomes "ab".
        int i = 0;
        while (i < editable.length()) {
            char c = editable.charAt(i);
            if (isValidCharacter(c)) {
                i++;
                continue;
            }
            editable.delete(i, i + 1);
        }
    }

    public abstract void format(Editable editable);

    public int getValidCharNum(Editable editable) {
        int cnt = 0;
        for (int i = 0; i < editable.length(); i++) {
            char c = editable.charAt(i);
            if (isValidCharacter(c)) {
                ++cnt;
            }
        }
        return cnt;
    }

    public int getValidCharNum(String string) {
        return getValidCharNum(new SpannableStringBuilder(string));
    }

    public abstract boolean isSeparator(char c);

    public abstract boolean isValid(String string);

    public abstract boolean isValidCharacter(char c);
}
