/*
 * Sends a report about a position in a book inside a session task. The report carries the app
 * build, the book's user, session and device details, the login name, the password, a label and a
 * flag. onSessionTry builds the request text and stores the reply in result. onSessionSucceeded
 * maps that reply to the feedback callback, and onSessionFailed reports the app's network error
 * string.
 */
package app.cloud.books;

import com.duokan.reader.ReaderEnv;

import app.reader.core.util.Strings;
import app.http.ValueHolder;
import app.login.core.AccountSnapshot;
import app.main.reader.domain.api.LoadTask;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.document.view.spread.FlowPosition;
import app.main.res.R;

class ErrorReportTask
extends BookOrderService.SessionTask {
    final BookOrderService service;
    final AccountSnapshot snapshot;
    final FlowPosition position;
    final BookItem bookItem;
    final String label;
    final String loginName;
    final String password;
    final boolean enabled;
    final BookOrderService.FeedbackCallback callback;
    /**
     * Package-visible and written only by onSessionTry.
     */
    ValueHolder result;

    ErrorReportTask(BookOrderService service, AccountSnapshot snapshot, FlowPosition position, BookItem bookItem, String loginName, String password, String label, boolean enabled, BookOrderService.FeedbackCallback callback) {
        super();
        this.service = service;
        this.snapshot = snapshot;
        this.position = position;
        this.bookItem = bookItem;
        this.loginName = loginName;
        this.password = password;
        this.label = label;
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    protected void onSessionFailed() {
        this.callback.onFailed(this.service.context.getString(R.string.general__shared__network_error));
    }

    @Override
    protected void onSessionSucceeded() {
        if (this.result.statusCode == 0) {
            this.callback.onSucceeded();
        } else {
            this.callback.onFailed(this.result.reason);
        }
    }

    @Override
    protected void onSessionTry() throws Exception {
        LoadTask loadTask = new LoadTask(this, this.snapshot);
        // The format receives the position's chapter, paragraph and atom indexes, in that order.
        String positionText = String.format(Strings.value(""), this.position.getChapterIndex(), this.position.getParaIndex(), this.position.getAtomIndex());
        // The build text joins the build name resource, a separator string and the version name
        // from ReaderEnv.
        String buildText = this.service.context.getString(R.string.app__shared__build_name) + Strings.value("") + ReaderEnv.get().getVersionName();
        // Serial books send a fixed string in place of the device id, while other books send the
        // book item's own device id.
        String deviceId = this.bookItem.getSerialType() == BookSerialType.SERIAL ? Strings.value("") : this.bookItem.getDeviceId();
        // The snapshot configures the LoadTask, and its session token is also sent as the last
        // argument.
        this.result = loadTask.load(buildText, this.bookItem.getUserId(), this.bookItem.getSessionKey(), deviceId, positionText, this.loginName, this.password, this.label, this.enabled, this.snapshot.sessionToken);
    }
}
