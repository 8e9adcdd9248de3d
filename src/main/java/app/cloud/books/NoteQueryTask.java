/*
 * Fetches all cloud annotations for a book and builds a NoteEntry from the returned XML. runTask
 * stores the reply in result. onComplete treats status 0 and status 7 alike: it reads the version
 * from the XML and builds the entry. Any exception during that step becomes a failure with an
 * empty message.
 */
package app.cloud.books;

import org.w3c.dom.Node;

import app.reader.core.util.Strings;
import app.http.RequestOptions;
import app.http.ValueHolder;
import app.main.reader.common.xml.Parser;
import app.login.core.Account2;
import app.login.core.AccountTask;
import app.main.reader.domain.api.CloudBookApi;

class NoteQueryTask
extends AccountTask {
    private ValueHolder result = null;
    final NoteQueryAccountListener listener;
    final Account2 account;

    NoteQueryTask(NoteQueryAccountListener listener, String key, RequestOptions requestOptions, Account2 account) {
        super(key, requestOptions);
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void runTask() throws Exception {
        CloudBookApi cloudBookApi = new CloudBookApi(this, this.account);
        // A version of 0 is sent in place of a note's cloud version, because this task works from
        // an id rather than a NoteEntry.
        this.result = cloudBookApi.fetchAnnotations(this.listener.cloudId, this.listener.isDuokanBook, 0L);
    }

    @Override
    public void onError(String message) {
        this.listener.callback.onFailed(message);
    }

    @Override
    public void onComplete() {
        // Unlike AnnotationSyncTask, both status 0 and status 7 take the parsing path here.
        if (this.result.statusCode == 0 || this.result.statusCode == 7) {
            try {
                Node versionNode = Parser.findNode((Node)this.result.value, Strings.value(""));
                long version = Parser.readLong(versionNode, Strings.value(""));
                // The parsed version is stored on the entry, together with the isDuokanBook flag
                // and book name taken from the listener.
                NoteEntry noteEntry = new NoteEntry(this.listener.isDuokanBook, this.listener.bookName, (Node)this.result.value, version);
                this.listener.callback.onSucceeded(noteEntry);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                this.listener.callback.onFailed("");
            }
        } else {
            // Other statuses report result.reason.
            this.listener.callback.onFailed(this.result.reason);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
