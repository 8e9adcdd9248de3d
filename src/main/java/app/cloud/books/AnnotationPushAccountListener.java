/*
 * Receives the result of an account lookup for an annotation push. A failed lookup becomes an
 * immediate failure callback, and a found account becomes a queued AnnotationPushTask. The fields
 * hold the whole request (note, added annotations, removed ids, tag and flag), and the task reads
 * them back through its listener reference.
 */
package app.cloud.books;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.login.core.AccountTask;
import app.main.reader.domain.api.ApiDefaults;

class AnnotationPushAccountListener
implements AccountManagerListener {
    final BookOrderService service;
    final NoteEntry note;
    final NoteAnnotation[] addedAnnotations;
    final String[] removedIds;
    final BookOrderService.NoteCallback callback;
    final String requestTag;
    final boolean flag;

    AnnotationPushAccountListener(BookOrderService service, NoteEntry note, NoteAnnotation[] addedAnnotations, String[] removedIds, BookOrderService.NoteCallback callback, String requestTag, boolean flag) {
        this.service = service;
        this.note = note;
        this.addedAnnotations = addedAnnotations;
        this.removedIds = removedIds;
        this.callback = callback;
        this.requestTag = requestTag;
        this.flag = flag;
    }

    @Override
    public void onQueryAccountError(Account2 account, String message) {
        // A failed lookup reports through the same callback with false as the third argument, and
        // no task is created.
        this.callback.onResult(this.note, message, false);
    }

    @Override
    public void onQueryAccountOk(Account2 account) {
        // The task is keyed by the account's key and opened before it is recorded in the service's
        // task list.
        AccountTask task = new AnnotationPushTask(this, account.getKey(), ApiDefaults.DEFAULT, account);
        task.open();
        this.service.tasks.add(task);
    }
}
