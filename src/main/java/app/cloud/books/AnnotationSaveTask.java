/*
 * Uploads a note's full annotation set as XML, tagged with the note's current cloud version. On
 * status 0 it stores the version returned by the server locally. runTask builds the element from
 * the note, and onComplete reads the status held in result. Every outcome is reported through
 * onAnnotationsSynced with the request tag. resultNote receives the uploaded annotations and the
 * new version, and it is the object passed to saveLocal.
 */
package app.cloud.books;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.reader.core.util.Strings;
import app.http.RequestOptions;
import app.http.ValueHolder;
import app.main.reader.common.xml.Parser;
import app.login.core.Account2;
import app.login.core.AccountTask;
import app.main.reader.domain.api.CloudBookApi;

class AnnotationSaveTask
extends AccountTask {
    private ValueHolder result = null;
    final BookOrderService service;
    final Account2 account;
    final NoteEntry note;
    final BookOrderService.SyncObserver callback;
    final String requestTag;
    final NoteEntry resultNote;

    AnnotationSaveTask(BookOrderService service, String key, RequestOptions requestOptions, Account2 account, NoteEntry note, BookOrderService.SyncObserver callback, String requestTag, NoteEntry resultNote) {
        super(key, requestOptions);
        this.service = service;
        this.account = account;
        this.note = note;
        this.callback = callback;
        this.requestTag = requestTag;
        this.resultNote = resultNote;
    }

    @Override
    public void runTask() throws Exception {
        CloudBookApi cloudBookApi = new CloudBookApi(this, this.account);
        Element element = Parser.createElement(Strings.value(""));
        this.note.fillXmlNodeWithAnnotations(element);
        // The upload carries the cloud id, book name, isDuokanBook flag and the note's current
        // cloud version together with the XML element.
        this.result = cloudBookApi.saveAnnotations(this.note.getCloudId(), this.note.getBookName(), this.note.getIsDuokanBook(), element, this.note.getCloudVersion());
    }

    @Override
    public void onError(String message) {
        this.callback.onAnnotationsSynced(this.note, message, this.requestTag);
    }

    @Override
    public void onComplete() {
        // Status 7 and every status other than 0 both report result.reason. Only status 0 changes
        // local state.
        if (this.result.statusCode == 7) {
            this.callback.onAnnotationsSynced(this.note, this.result.reason, this.requestTag);
        } else if (this.result.statusCode == 0) {
            // The new version is read from a child of the returned XML node.
            Node versionNode = Parser.findNode((Node)this.result.value, Strings.value(""));
            long version = Parser.readLong(versionNode, Strings.value(""));
            // Annotations come from the uploaded note, not from the response. The version is set
            // before saveLocal so that the saved copy carries it.
            this.resultNote.setAnnotations(this.note.getAnnotations());
            this.resultNote.setCloudVersion(version);
            this.service.saveLocal(this.resultNote);
            this.callback.onAnnotationsSynced(this.note, this.resultNote, this.requestTag);
        } else {
            this.callback.onAnnotationsSynced(this.note, this.result.reason, this.requestTag);
        }
    }

    @Override
    public boolean needsRetry() {
        return this.result.statusCode == 3;
    }
}
