/*
 * A dialog view built from a layout: the constructor finds the title, edit and error views and
 * wires cancel to the base's cancel and OK to submit. Submit hides the last error and, without a
 * validator, simply dismisses. With a validator it hands over the current text and a callback that
 * dismisses on success and shows the reason on error. setTitleRes, setDefaultText and setListener
 * only pass on to setTitle, setInitialText and setValidator.
 */
package com.bookreader.reader.ui.general;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.core.ui.scroll.AdEventSource;
import app.reader.res.R;

/**
 * An edit of one line of text: a title, the text (up to a length), cancel and OK. OK hands the text
 * to the validator, which answers done (the dialog closes) or why not (shown under the text).
 */
public class Selection extends AdEventSource {
    private final TextView titleView;
    private final EditText input;
    private final TextView errorView;
    private FileEntry.Validator validator;

    public Selection(Context context) {
        super(context);
        setContentView(R.layout.general__selection_view);
        titleView = (TextView) findViewById(R.id.general__selection_view__title);
        input = (EditText) findViewById(R.id.general__selection_view__edit);
        errorView = (TextView) findViewById(R.id.general__selection_view__error);
        findViewById(R.id.general__selection_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        findViewById(R.id.general__selection_view__ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        setResizeForSoftInput(true);
    }

    private void submit() {
        // Hidden before each try, so a reason from an earlier attempt does not stay up while the
        // validator works.
        errorView.setVisibility(View.GONE);
        if (validator == null) {
            dismiss();
            return;
        }
        // A NicknameCallback is passed so that a NicknameListener gets it as it is instead of
        // wrapping it. Its onFailed falls back to the onError below, so the reason shows either
        // way.
        validator.validate(input.getText().toString(), new FileEntry.NicknameCallback() {
            @Override
            public void onSuccess() {
                dismiss();
            }

            @Override
            public void onError(String reason) {
                errorView.setText(reason);
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitleRes(int titleId) {
        setTitle(titleId);
    }

    public void setMaxLength(int maxLength) {
        // Replaces every filter on the input with this one length limit.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setInitialText(String text) {
        input.setText(text);
        // Puts the cursor after the text.
        input.setSelection(input.getText().length());
    }

    public void setDefaultText(String text) {
        setInitialText(text);
    }

    public void setValidator(FileEntry.Validator validator) {
        this.validator = validator;
    }

    public void setListener(FileEntry.NicknameListener listener) {
        // A NicknameListener is a Validator whose validate hands the text on to onNicknameChanged.
        setValidator(listener);
    }
}
