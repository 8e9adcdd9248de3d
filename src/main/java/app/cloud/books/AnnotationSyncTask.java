/*
 * Downloads the cloud annotations for a note and reconciles them with the local copy according to
 * a ConflictPolicy. runTask stores the response in result, and onComplete branches on its status.
 * On status 7 it builds a server NoteEntry, picks local, server or merged annotations, saves them
 * through the service and reports via onSynced. The static block records whether assertions are
 * enabled for BookOrderService, which decides what the status-0 branch does.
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

class AnnotationSyncTask
extends AccountTask {
    /**
     * True when assertions for BookOrderService are off. It is set once, in the static block.
     */
    static final boolean assertionsDisabled;
    private ValueHolder result = null;
    private ValueHolder result2 = null;
    final BookOrderService service;
    final Account2 account;
    final NoteEntry note;
    final BookOrderService.BookCallback callback;
    final String requestTag;
    final BookOrderService.ConflictPolicy policy;
    final NoteEntry resultNote;

    static {
        boolean disabled = !BookOrderService.class.desiredAssertionStatus();
        assertionsDisabled = disabled;
    }

    AnnotationSyncTask(BookOrderService service, String key, RequestOptions requestOptions, Account2 account, NoteEntry note, BookOrderService.BookCallback callback, String requestTag, BookOrderService.ConflictPolicy policy, NoteEntry resultNote) {
        super(key, requestOptions);
        this.service = service;
        this.account = account;
        this.note = note;
        this.callback = callback;
        this.requestTag = requestTag;
        this.policy = policy;
        this.resultNote = resultNote;
    }

    @Override
    public void runTask() throws Exception {
        CloudBookApi cloudBookApi = new CloudBookApi(this, this.account);
        // The note's cloud id, isDuokanBook flag and current cloud version are sent with the
        // request.
        this.result = cloudBookApi.fetchAnnotations(this.note.getCloudId(), this.note.getIsDuokanBook(), this.note.getCloudVersion());
    }

    @Override
    public void onError(String message) {
        this.callback.onSynced(this.note, message, this.requestTag);
    }

    @Override
    public void onComplete() {
        if (this.result.statusCode == 7) {
            NoteEntry noteEntry;
            try {
                // Reading the version or building the entry can throw. Any exception is reported
                // with an empty message and the method returns, so nothing is saved.
                Node versionNode = Parser.findNode((Node)this.result.value, Strings.value(""));
                long version = Parser.readLong(versionNode, Strings.value(""));
                noteEntry = new NoteEntry(this.note.getIsDuokanBook(), this.note.getBookName(), (Node)this.result.value, version);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                this.callback.onSynced(this.note, "", this.requestTag);
                return;
            }
            // A server entry whose book revision compares greater than the local one is rejected
            // with an empty message. If either revision is null the check is skipped and
            // reconciling continues.
            if (noteEntry.getBookRevision() != null && this.note.getBookRevision() != null && noteEntry.getBookRevision().compareTo(this.note.getBookRevision()) > 0) {
                this.callback.onSynced(this.note, "", this.requestTag);
                return;
            }
            NoteEntry chosen;
            // Any policy other than the two named ones falls to merge, which merges the server
            // entry into the local note.
            switch (this.policy) {
                case TAKE_LOCAL_VERSION: {
                    chosen = this.note;
                    break;
                }
                case TAKE_SERVER_VERSION: {
                    chosen = noteEntry;
                    break;
                }
                default: {
                    chosen = (NoteEntry)this.note.merge(noteEntry);
                }
            }
            // Only the annotations and the cloud version are copied onto resultNote. It is saved
            // through the service before the callback runs.
            this.resultNote.setAnnotations(chosen.getAnnotations());
            this.resultNote.setCloudVersion(chosen.getCloudVersion());
            this.service.saveLocal(this.resultNote);
            this.callback.onSynced(this.note, this.resultNote, this.requestTag);
        } else if (this.result.statusCode == 8) {
            this.resultNote.setAnnotations(this.note.getAnnotations());
            this.callback.onSynced(this.note, this.resultNote, this.requestTag);
        } else if (this.result.statusCode == 0) {
            // Status 0 makes no callback. When assertions are enabled it throws AssertionError
            // instead.
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        } else {
            this.callback.onSynced(this.note, this.result.reason, this.requestTag);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
