/*
 * Dialog for writing or editing an idea about a quoted passage, with an optional public/private
 * toggle. The edit field starts with the existing text, and the layout switches between an inline
 * send button and a second line with a character count, depending on whether the text fits the
 * field's width. Both send buttons run one handler, which checks for empty text and passes the
 * trimmed text and visibility to the IdeaInputListener. Tapping the background, pressing back or
 * cancelling compares the text with the original and either asks to confirm losing the changes or
 * reports a discard and closes. Several views are tagged for AutoLogger with the source and
 * whether the dialog started empty.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import app.reader.main.domain.config.prefs.Settings;
import app.reader.ui.widget.ActionDialog;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.ToastUtil;
import app.view.autolog.AutoLogger;
import app.reader.core.util.Strings;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import framework.page.FeatureHost;
import app.core.ui.scroll.AdEventSource;
import app.core.ui.scroll.DisplayUtils;

public class IdeaInputDialog extends AdEventSource {
    private final EditText inputField;
    /**
     * Text at creation; cancel() compares against it to decide whether there are unsaved changes.
     */
    private final String originalText;
    private boolean isPublic;
    private IdeaInputListener listener;
    /**
     * Measured width of the edit field, 0 until it has been laid out.
     */
    private int textWidth = 0;
    private final String sourceId;
    private final boolean isInitiallyEmpty;

    /**
     * text must not be null, since its length places the cursor at the end; restrictionMode hides
     * the anchor, status and visibility views.
     */
    public IdeaInputDialog(Context context, String hint, String sample, String text, boolean showVisibility, boolean publics, boolean restrictionMode, final boolean isStatusMode, String source, IdeaInputListener listener) {
        super(context);
        originalText = text;
        sourceId = source;
        isInitiallyEmpty = TextUtils.isEmpty(text);

        setContentView(LayoutIds.reading__idea_input_view);
        setResizeForSoftInput(true);

        // Background taps go through cancel(), so unsaved edits are still guarded.
        findViewById(IdRes.reading__idea_input_view__background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        if (restrictionMode) {
            findViewById(IdRes.reading__idea_input_view__anchor).setVisibility(View.GONE);
            findViewById(IdRes.reading__idea_input_view__status).setVisibility(View.GONE);
        }

        TextView sampleView = (TextView) findViewById(IdRes.reading__idea_input_view__sample);
        if (!TextUtils.isEmpty(sample)) {
            sampleView.setText(String.format(getContext().getResources().getString(StringRes.reading__idea_input_view__ref), sample));
        }

        final View visibilityView = findViewById(IdRes.reading__idea_input_view__visibility);
        // The starting value comes from publics; with the toggle hidden the idea is always
        // private.
        if (showVisibility && !restrictionMode) {
            isPublic = publics;
            final TextView visibilityText = (TextView) visibilityView.findViewById(IdRes.reading__idea_input_view__visibility_text);
            final ImageView visibilityPic = (ImageView) visibilityView.findViewById(IdRes.reading__idea_input_view__visibility_pic);

            AutoLogger.getInstance().putExtraInfo(Strings.decode(""), source, visibilityView);
            AutoLogger.getInstance().putExtraInfo(Strings.decode(""), isInitiallyEmpty ? "1" : "0", visibilityView);

            updateVisibilityLabel(visibilityText, visibilityPic);

            visibilityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPublic = !isPublic;
                    AutoLogger.getInstance().putExtraInfo(Strings.decode(""), isPublic ? Strings.decode("") : Strings.decode(""), visibilityView);
                    updateVisibilityLabel(visibilityText, visibilityPic);

                    // Each toggle also stores the choice as the default through Settings.
                    Settings.getInstance().setDefaultPublic(isPublic);
                }
            });
        } else {
            isPublic = false;
            visibilityView.setVisibility(View.GONE);
        }

        inputField = (EditText) findViewById(IdRes.reading__idea_input_view__edittext);
        inputField.setText(text);
        inputField.setSelection(text.length());

        // Hint fallback: the given hint, else the hint of a PdfPageView feature found through
        // FeatureHost, else a fixed string resource.
        if (!TextUtils.isEmpty(hint)) {
            inputField.setHint(hint);
        } else {
            final PdfPageView view = FeatureHost.from(getContext()).queryFeature(PdfPageView.class);
            if (view != null) {
                inputField.setHint(view.getIdeaHint());
            } else {
                inputField.setHint(StringRes.reading__reading_menu_bottom_view__idea_editor_hint);
            }
        }

        // Runs once the field is laid out, so the width is real; until then afterTextChanged keeps
        // the inline send button.
        DisplayUtils.postWhenLaidOut(inputField, new Runnable() {
            @Override
            public void run() {
                textWidth = inputField.getMeasuredWidth();
            }
        });

        final View send = findViewById(IdRes.reading__idea_input_view__send);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String text = inputField.getText().toString();
                // Blank text is refused unless the dialog is in status mode with the idea private.
                // In status mode a private idea submits an empty string and a public one shows the
                // toast; outside status mode blank text always shows the toast.
                if (TextUtils.isEmpty(text.trim()) && (!isStatusMode || isPublic)) {
                    ToastUtil.makeText(getContext(), StringRes.reading__idea_input_view__empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Submitting trims the text and dismisses the dialog even when no listener is
                    // set.
                    if (IdeaInputDialog.this.listener != null) {
                        IdeaInputDialog.this.listener.onSubmit(text.trim(), isPublic);
                    }
                    IdeaInputDialog.this.dismiss();
                }
            }
        };

        AutoLogger.getInstance().putExtraInfo(Strings.decode(""), source, send);
        AutoLogger.getInstance().putExtraInfo(Strings.decode(""), isInitiallyEmpty ? "1" : "0", send);

        send.setOnClickListener(clickListener);
        final View second = findViewById(IdRes.reading__idea_input_view__second_line);
        final TextView count = (TextView) findViewById(IdRes.reading__idea_input_view__count);
        final View secondSend = findViewById(IdRes.reading__idea_input_view__second_send);

        AutoLogger.getInstance().putExtraInfo(Strings.decode(""), source, secondSend);
        AutoLogger.getInstance().putExtraInfo(Strings.decode(""), isInitiallyEmpty ? "1" : "0", secondSend);

        secondSend.setOnClickListener(clickListener);

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the text's one-line pixel width with the field width; e.g. 650px of
                // text in a 600px field shows the second line with a count of the untrimmed
                // characters and hides the inline send button.
                if (textWidth != 0 && inputField.getPaint().measureText(inputField.getText().toString()) > textWidth) {
                    second.setVisibility(View.VISIBLE);
                    send.setVisibility(View.GONE);
                    count.setText(String.valueOf(inputField.length()));
                } else {
                    second.setVisibility(View.GONE);
                    send.setVisibility(View.VISIBLE);
                }
            }
        });

        this.listener = listener;

        // Posted so the keyboard toggles only after the field is attached.
        inputField.post(new Runnable() {
            @Override
            public void run() {
                TimeFormatter.toggleKeyboard(getContext(), inputField);
            }
        });
    }

    /**
     * Confirmation shown when cancelling with changed text. Agreeing dismisses this dialog without
     * calling onDiscard, while declining or cancelling leaves the editor open.
     */
    private void getItemSpacing() {
        final ActionDialog dialog = new ActionDialog(getContext()) {
            @Override
            protected void onAgree() {
                super.onAgree();
                IdeaInputDialog.this.dismiss();
            }

            @Override
            protected void onDecline() {
                super.onDecline();
            }

            @Override
            protected void onCancel() {
                super.onCancel();
            }
        };
        dialog.setMessage(StringRes.reading__add_note_view__alert_unsave_note);
        dialog.setPositiveButton(StringRes.reading__add_note_view__alert_yes);
        dialog.setNegativeButton(StringRes.reading__add_note_view__alert_no);
        dialog.show();
    }

    /**
     * Keeps the label and lock icon in step with isPublic; call it after every change to that
     * flag.
     */
    private void updateVisibilityLabel(TextView label, ImageView pic) {
        final Resources resources = getContext().getResources();
        label.setText(resources.getString(isPublic ? StringRes.reading__idea_input_view__public : StringRes.reading__idea_input_view__private));
        pic.setImageResource(isPublic ? DrawableIds.reading__idea_input_view__unlocked : DrawableIds.reading__idea_input_view__locked);
    }

    @Override
    public void cancel() {
        // Any difference from the original text, including whitespace, counts as a change.
        if (!inputField.getText().toString().equals(originalText)) {
            // Hides the keyboard first, and only when the field holds focus.
            if (inputField.isFocused()) {
                TimeFormatter.hideKeyboard(getContext(), inputField);
            }

            getItemSpacing();
        } else {
            if (listener != null) {
                listener.onDiscard();
            }
            dismiss();
        }
    }

    @Override
    protected boolean onBack() {
        cancel();
        return true;
    }

    @Override
    public void show() {
        super.show();

        // Logs the shown content view with the same source and initial-empty values that are
        // tagged on the buttons.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Strings.decode(""), sourceId);
        map.put(Strings.decode(""), isInitiallyEmpty ? "1" : "0");

        AutoLogger.getInstance().logViewWithExtras(getContentView(), map);

        DisplayUtils.showKeyboard(inputField);
    }
}
