/*
 * Shows a feedback form in which the user picks a category from an action sheet, types text and
 * sets an upload toggle, then posts the form as a new thread. Sending checks the form, shows a
 * progress dialog the user cannot cancel, may ask for confirmation when the mobile-data warning is
 * on, and then runs prepareSession. That step gets a session id and keeps it for later sends
 * before submitFeedback posts the thread. Both steps are SessionTask subclasses: onSessionTry
 * makes the request, and the success or failure callback updates the UI. A successful post is
 * added to the ThreadStore passed in and closes the dialog.
 */
package app.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.duokan.reader.ReaderEnv;

import app.account.visibility.AccountManagerFacade;
import app.api.book.ApiConstants;
import app.api.book.SessionRequest;
import app.api.book.ThreadInfo;
import app.api.book.ThreadStore;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.reader.ui.widget.ActionDialog;
import app.reader.ui.widget.ActionSheet;
import app.reader.ui.widget.ActionSheet.OnSelectListener;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.RoundedDrawable;
import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.ToastUtil;
import app.reader.ui.widget.TitleBar.BackListener;
import app.reader.res.AppResources;
import app.core.ui.scroll.AdEventSource;
import app.core.ui.scroll.DisplayUtils;
import app.core.dialog.ConfirmDialog;
import app.core.dialog.ConfirmDialog.FlowTaskListener;

/**
 * Everything in this dialog is built in the constructor. The two network steps run in the order
 * onSendClicked, then prepareSession, then submitFeedback.
 */
public class CreateFeedbackDialog extends AdEventSource {
    //接收新建的反馈帖子
    private final ThreadStore threadStore;
    //用户
    private final Account2 account;
    //选择类型文字提示
    private final TextView typeText;
    //upload
    private final TextView uploadToggle;
    //反馈内容
    private final EditText contentEdit;
    /**
     * Lists typeNames in order, so the index it reports matches both typeNames and typeIds.
     */
    private final ActionSheet typePicker;
    /**
     * Stays open from the moment Send passes validation until a request ends or the mobile-data
     * prompt is cancelled.
     */
    private final ProgressDialog2 loadingDialog;
    //反馈类型
    private final int[] typeIds = {3703, 3704, 3705, 3706, 3707, 3708};
    /**
     * This initializer calls getContext() safely because instance initializers run after
     * super(context). It must keep the same length and order as typeIds, because selectedType
     * indexes both arrays.
     */
    private final String[] typeNames = {
            getContext().getString(AppResources.StringRes.personal__create_feedback_view__account),
            getContext().getString(AppResources.StringRes.personal__create_feedback_view__purchase),
            getContext().getString(AppResources.StringRes.personal__create_feedback_view__bug),
            getContext().getString(AppResources.StringRes.personal__create_feedback_view__content),
            getContext().getString(AppResources.StringRes.personal__create_feedback_view__need),
            getContext().getString(AppResources.StringRes.personal__create_feedback_view__other)
    };
    /**
     * A value of -1 means no category is chosen yet. onSendClicked refuses to send in that state,
     * so buildTitle and submitFeedback never index the arrays with -1.
     */
    private int selectedType = -1;
    /**
     * An empty value means no session yet. Once it is set, later sends from this dialog skip the
     * session fetch.
     */
    private String sessionId = "";

    public CreateFeedbackDialog(Context context, Account2 account, ThreadStore threads) {
        super(context);
        this.account = account;
        setContentView(AppResources.LayoutIds.personal__feedback_create_view);

        TitleBar header = (TitleBar) findViewById(AppResources.IdRes.personal__create_feedback_view__header);
        header.setLeftTitle(AppResources.StringRes.personal__create_feedback_view__title);

        View container = findViewById(AppResources.IdRes.personal__create_feedback_view__container);
        // The HD layout uses rounded backgrounds, with different last arguments for the header and
        // the body. Other layouts use flat colours.
        if (ReaderEnv.get().forHd()) {
            header.setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(Color.parseColor(Strings.colorValue(""))), DisplayUtils.dipToPx(getContext(), 6.0F), 3));
            container.setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(Color.parseColor(Strings.colorValue(""))), DisplayUtils.dipToPx(getContext(), 6.0F), 12));
        } else {
            header.setBackgroundColor(Color.parseColor(Strings.colorValue("")));
            container.setBackgroundColor(Color.parseColor(Strings.colorValue("")));
        }

        // Returning true marks the back action as handled after the dialog closes.
        header.setOnBackListener(new BackListener() {
            @Override
            public boolean onBack() {
                dismiss();
                return true;
            }
        });
        TextView submit = header.addRightText(getContext().getString(AppResources.StringRes.general__shared__send));
        submit.setTextColor(Color.parseColor(Strings.colorValue("")));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });

        typeText = (TextView) findViewById(AppResources.IdRes.personal__create_feedback_view__type);
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler reads typePicker, which is assigned later in the constructor. That
                // works because the handler only runs on a click after construction ends.
                if (!typePicker.isShowing()) {
                    DisplayUtils.hideKeyboard(getContext());
                    typePicker.show();
                }
            }
        });

        uploadToggle = (TextView) findViewById(AppResources.IdRes.personal__create_feedback_view__upload);
        uploadToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadToggle.setSelected(!uploadToggle.isSelected());
            }
        });
        // The upload toggle starts selected. Its state is read both for the mobile-data prompt and
        // as the last argument to submit.
        uploadToggle.setSelected(true);

        contentEdit = (EditText) findViewById(AppResources.IdRes.personal__create_feedback_view__content);

        typePicker = new ActionSheet(getContext());
        loadingDialog = new ProgressDialog2(getContext());
        // Turning off back and outside-touch cancel keeps the user from hiding the progress dialog
        // while a request is running.
        loadingDialog.setCancelOnBack(false);
        loadingDialog.setCancelOnTouchOutside(false);
        threadStore = threads;
        // This must run after typePicker is created, because it fills that instance with items.
        initTypePicker();
        setResizeForSoftInput(true);
    }

    private void initTypePicker() {
        typePicker.setHeader(AppResources.StringRes.personal__create_feedback_view__selector);
        for (String typeName : typeNames) {
            typePicker.addItem(typeName);
        }
        typePicker.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(int index) {
                // The picker index is stored as it is. It becomes an index into typeIds when
                // sending and into typeNames for the title.
                selectedType = index;
                typeText.setText(typeNames[index]);
                typeText.setTextColor(Color.parseColor(Strings.colorValue("")));
            }
        });
    }


    /**
     * This is the only route to submitFeedback. With a cached sessionId it posts straight away.
     * Otherwise it first fetches a session and posts only if that works.
     */
    private void prepareSession() {
        if (!TextUtils.isEmpty(sessionId)) {
            submitFeedback();
        } else {
            new SessionTask(ApiConstants.SESSION_CONFIG) {
                ValueHolder<String> result = new ValueHolder<>();

                @Override
                protected void onSessionFailed() {
                    loadingDialog.dismiss();
                    ToastUtil.makeText(getContext(), AppResources.StringRes.personal__create_feedback_view__fail, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onSessionSucceeded() {
                    // The code goes on only if the final request in onSessionTry returned status 0
                    // and a non-empty value. Any other result dismisses the loading dialog and
                    // shows the failure toast.
                    if (result.statusCode == 0 && !TextUtils.isEmpty(result.value)) {
                        sessionId = result.value;
                        submitFeedback();
                    } else {
                        loadingDialog.dismiss();
                        ToastUtil.makeText(getContext(), AppResources.StringRes.personal__create_feedback_view__fail, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                protected void onSessionTry() throws Exception {
                    SessionRequest sessionRequest = new SessionRequest(this, AccountManagerFacade.getInstance(getContext()));
                    result = sessionRequest.fetchSession();
                    // The first try is a plain session fetch. If it returns no value, the code
                    // retries by name, first with the account nickname.
                    if (!TextUtils.isEmpty(result.value)) {
                        sessionId = result.value;
                    } else {
                        result = sessionRequest.fetchSessionByName(AccountManager.getInstance().getUserInfo().mNickName);
                        if (result.statusCode != 0 || TextUtils.isEmpty(result.value)) {
                            // This fallback runs when the nickname attempt returned a non-zero
                            // status or no value. It uses the prefixed first five characters of
                            // the user name when that name is long enough.
                            result = sessionRequest.fetchSessionByName(buildNickname(true));
                            // Because && binds tighter than ||, the random-name retry runs when
                            // the value is empty, or when the status is non-zero and the value
                            // does not start with a digit. The isEmpty test comes first, so
                            // substring(0, 1) never runs on an empty value.
                            if (TextUtils.isEmpty(result.value) || result.statusCode != 0 && !TextUtils.isDigitsOnly(result.value.substring(0, 1))) {
                                result = sessionRequest.fetchSessionByName(buildNickname(false));
                            }

                        }
                    }
                }
            }.open();
        }
    }

    private void onSendClicked() {
        // The checks run in this order: category first, then content. Each failure shows one toast
        // and leaves the form as it is.
        if (selectedType == -1) {
            ToastUtil.makeText(getContext(), AppResources.StringRes.personal__create_feedback_view__selector_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(contentEdit.getText())) {
            ToastUtil.makeText(getContext(), AppResources.StringRes.personal__create_feedback_view__empty_feed, Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading dialog is shown before the optional mobile-data prompt. Every later path,
        // including cancelling that prompt, must dismiss it.
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage(getContext().getString(AppResources.StringRes.personal__create_feedback_view__post_thread));
            loadingDialog.show();
        }
        DisplayUtils.hideKeyboard(getContext());

        // The confirmation appears only when the config asks for a mobile-data warning and upload
        // is selected. Confirming goes on to prepareSession, and cancelling only hides the loading
        // dialog.
        if (AppConfig.getInstance().shouldWarnOnMobile() && uploadToggle.isSelected()) {
            ActionDialog dialog = new ActionDialog(getContext());
            dialog.setPositiveButton(AppResources.StringRes.general__shared__ok);
            dialog.setNegativeButton(AppResources.StringRes.general__shared__cancel);
            dialog.setCancelOnTouchOutside(false);
            dialog.setTitle(AppResources.StringRes.bookshelf__book__download_dialog__title);
            dialog.setMessage(AppResources.StringRes.personal__create_feedback_view__no_wifi);
            dialog.setListener(new FlowTaskListener() {
                @Override
                public void onConfirm(ConfirmDialog confirmDialog) {
                    prepareSession();
                }

                @Override
                public void onCancel(ConfirmDialog confirmDialog) {
                    loadingDialog.dismiss();
                }
            });
            dialog.show();
        } else {
            prepareSession();
        }
    }


    private void submitFeedback() {
        new SessionTask(ApiConstants.SESSION_CONFIG) {
            ValueHolder<String> result = new ValueHolder<>();
            ValueHolder<String> preResult = new ValueHolder<>();

            String title = "";
            String content = "";

            @Override
            protected void onSessionFailed() {
                loadingDialog.dismiss();
                ToastUtil.makeText(getContext(), AppResources.StringRes.personal__create_feedback_view__fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onSessionSucceeded() {
                loadingDialog.dismiss();
                // A non-zero preResult status shows its reason and is checked before the submit
                // result.
                if (preResult.statusCode != 0) {
                    ToastUtil.makeText(getContext(), preResult.reason, Toast.LENGTH_SHORT).show();
                } else {
                    // Status 0 means the thread was created. result.value is then used as its
                    // thread id, and the other fields are filled from local data, not from the
                    // server.
                    if (result.statusCode == 0) {
                        ToastUtil.makeText(getContext(), AppResources.StringRes.personal__create_feedback_view__succeed, Toast.LENGTH_SHORT).show();
                        ThreadInfo ti = new ThreadInfo();
                        ti.mThreadId = result.value;
                        ti.mAuthorId = account.getKey();
                        ti.mSubject = title;
                        // Milliseconds are divided down to whole seconds, so 5500 ms becomes 5.
                        ti.mDateLine = System.currentTimeMillis() / 1000;
                        ti.mReplyCount = 0;
                        ti.mValid = true;
                        // The new thread is added locally so the thread list shows it without
                        // fetching again. After that the dialog closes.
                        threadStore.addThread(ti);
                        dismiss();
                    } else {
                        ToastUtil.makeText(getContext(), result.reason, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            protected void onSessionTry() throws Exception {
                SessionRequest sessionRequest = new SessionRequest(this, AccountManagerFacade.getInstance(getContext()));
                // The title and content are read here, inside the request step, so they match what
                // the form held when the send began.
                title = buildTitle();
                content = contentEdit.getText().toString();
                // The category is sent as the numeric id at the same index as the chosen name,
                // turned into a string.
                result = sessionRequest.submit(String.valueOf(typeIds[selectedType]), title, content, uploadToggle.isSelected());
            }
        }.open();
    }

    /**
     * The format string receives four values in this order: category name, device model, OS
     * release and app version name.
     */
    private String buildTitle() {
        return String.format(getContext().getString(AppResources.StringRes.personal__create_feedback_view__title_format),
                typeNames[selectedType],
                Build.MODEL,
                Build.VERSION.RELEASE, ReaderEnv.get().getVersionName());
    }

    /**
     * With true and a user name of at least five characters, it returns the prefix plus the first
     * five characters, so "reader42" gives prefix + "reade". Otherwise it returns a random numeric
     * string with no prefix.
     */
    private String buildNickname(boolean isUsername) {
        String prefix = getContext().getString(AppResources.StringRes.personal__create_feedback_view__nickname);
        String username = AccountManager.getInstance().getUserName();
        if (isUsername && !TextUtils.isEmpty(username) && username.length() >= 5) {
            return prefix + username.substring(0, 5);
        }

        // 随机昵称
        String rand = Math.random() * 100000 + "";
        // The random double becomes text, for example 42817.3190562 turns into "42817.3190562",
        // and only the first ten characters are kept, giving "42817.3190".
        return rand.substring(0, 10);
    }
}
