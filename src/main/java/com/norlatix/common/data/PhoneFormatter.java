/*
 * Formats mainland mobile numbers with spaces and checks them: format calls clean first and then
 * inserts spaces after the third and seventh characters, and bindFormattingTextWatcher attaches a
 * watcher to an EditText.
 */
package com.norlatix.common.data;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * 中国内地手机号码格式化类。
 */
public class PhoneFormatter extends Formatter {
    // 格式化时候默认的分割点
    private static final int[] PHONE_SEP = {3, 7};

    @Override
    public boolean isSeparator(char ch) {
        return ch == ' ';
    }

    @Override
    public boolean isValidCharacter(char ch) {
        return Character.isDigit(ch);
    }

    @Override
    public void bindFormattingTextWatcher(EditText view) {
        view.addTextChangedListener(new FormattingTextWatcher());
    }

    @Override
    public void format(Editable s) {
        clean(s);

        // index walks the text including inserted spaces, count counts only the original
        // characters, and sep selects the next split point in PHONE_SEP.
        int index = 0;
        int sep = 0;
        int count = 0;
        for (;;) {
            if (index >= s.length()) {
                // string ended
                break;
            }

            int expect = -1;
            if (sep < PHONE_SEP.length) {
                expect = PHONE_SEP[sep];
            }

            // Example: 13812345678 becomes 138 1234 5678; once sep passes the end of the table,
            // expect stays -1 and never matches again.
            if (count == expect) {
                // insert separator
                s.insert(index, Character.toString(' '));
                index++;
                sep++;
            }

            // next character
            index++;
            // number of digits processed
            count++;
        }
    }

    /**
     * 判断手机号码是否合法.
     *
     * @param phoneNumber 手机号码
     * @return 合法则返回true，否则返回false
     */
    @Override
    public boolean isValid(String phoneNumber) {
        // Requires exactly eleven digits starting with 1, so a value that still contains spaces
        // fails.
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.matches("^1\\d{10}$");
    }
}
