/*
 * Runs a page where the user types an error report about a book at a given FlowPosition. The send
 * button trims the text and shows a toast if nothing is left. Otherwise it hides the keyboard and
 * passes the text, together with the constructor's book, position, category, subject and
 * includeLog flag, to BookOrderService.sendFeedback. It then disables itself until the callback
 * answers. Each activation schedules the keyboard helper on the input field, and each deactivation
 * hides the keyboard.
 */
package app.reader.core.ui.reading;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.res.R;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.ToastUtil;
import app.cloud.books.BookOrderService;
import app.document.view.spread.FlowPosition;
import app.book.model.BookItem;
import framework.page.BasePage;
import framework.page.PageHost;

public class SendErrorView extends BasePage {
    private final EditText inputText;
    private final TextView sendButton;
    private final BookItem book;
    private final FlowPosition position;
    private final String category;
    private final String subject;
    private final boolean includeLog;

    public SendErrorView(PageHost host, BookItem book, FlowPosition position, String category, String subject, boolean includeLog) {
        super(host);
        this.book = book;
        this.position = position;
        this.category = category;
        this.subject = subject;
        this.includeLog = includeLog;

        setContentView(R.layout.reading__send_error_view);

        inputText = (EditText) findViewById(R.id.reading__send_error_view__text);
        TitleBar titleBar = (TitleBar) findViewById(R.id.reading__send_error_view__title);
        titleBar.setLeftTitle(R.string.reading__send_error_view__title);
        sendButton = titleBar.addRightText(getString(R.string.general__shared__send));
        sendButton.setTextColor(getResources().getColor(R.color.general__shared__publish_button_confirm));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means input made only of whitespace counts as empty, so it gets the
                // toast rather than being sent.
                String text = inputText.getEditableText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    // Toast.
                    ToastUtil.makeText(getContext(), R.string.reading__send_error_view__toast, Toast.LENGTH_LONG).show();
                } else {
                    // Submit feedback.
                    hideKeyboard();
                    submit(text);
                    // The button stays disabled while the request is pending, so a second tap
                    // cannot send the same feedback twice; only onFailure enables it again.
                    sendButton.setEnabled(false);
                }
            }
        });
    }

    private void showKeyboardDelayed() {
        // Posting on the input view runs the keyboard call 300 ms later through the view's message
        // queue, not inside onActive itself.
        inputText.postDelayed(new Runnable() {
            @Override
            public void run() {
                TimeFormatter.toggleKeyboard(getContext(), inputText);
            }
        }, 300);
    }

    private void submit(String text) {
        // The callback is the only place this page leaves itself: on success it thanks the user
        // and then calls requestBack.
        BookOrderService.getInstance().sendFeedback(book, position, category, subject, text, includeLog, new BookOrderService.FeedbackCallback() {
            @Override
            public void onSuccess() {
                // Toast.
                ToastUtil.makeText(getContext(), R.string.reading__send_error_view__thx, Toast.LENGTH_LONG).show();

                requestBack();
            }

            @Override
            public void onFailure(String error) {
                // Set send button enabled.
                sendButton.setEnabled(true);

                // A null or empty error shows no toast, but the page still calls requestBack.
                if (!TextUtils.isEmpty(error)) {
                    // Toast.
                    ToastUtil.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                }

                requestBack();
            }

        });
    }

    private void hideKeyboard() {
        TimeFormatter.hideKeyboard(getContext(), inputText);
    }

    /**
     * huh is passed up unchanged, and the keyboard is scheduled on every activation, not only the
     * first.
     */
    @Override
    protected void onActive(boolean huh) {
        super.onActive(huh);
        // On active, show keyboard.
        showKeyboardDelayed();
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        // On deactive, hide keyboard.
        hideKeyboard();
    }
}
