package com.norlatix.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.norlatix.common.data.FormatterUtils;

/** An edit box whose text a formatter of the kind given keeps in its form. */
public class FormattableEditText extends EditText {

    public FormattableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFormatType(FormatterUtils.FormatterType type) {
        // The formatter of the given type keeps this box's text in its form from here on.
        FormatterUtils.getFormatter(type).bindFormattingTextWatcher(this);
    }
}
