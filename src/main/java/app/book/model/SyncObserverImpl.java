/*
 * Reacts to note sync results for one book item. A remote update zeroes the book's download record
 * counters and saves. A merge either reopens the book at the anchor, when the merged id belongs to
 * a different local id, or refreshes annotations and records the cloud version. When the
 * annotation lists differ, it first replaces the book's annotation rows in one transaction and
 * then posts an EmptySyncCallback. Title changes and deletions are ignored.
 */
package app.book.model;

import app.cloud.books.NoteAnnotation;
import app.cloud.books.NoteEntry;
import app.cloud.books.NoteSyncer;
import app.pdf.layout.page.Anchor;
import app.privacy.common.Logger.Database;
import app.reader.core.util.Strings;

class SyncObserverImpl implements NoteSyncer.SyncObserver {
    final BookItem owner;
    final Anchor anchor;

    SyncObserverImpl(BookItem bookItem, Anchor anchor) {
        this.owner = bookItem;
        this.anchor = anchor;
    }

    @Override
    public void onTitleChanged(NoteEntry localNote, String localTitle, String remoteTitle) {
    }

    @Override
    public void onRemoteUpdated(NoteEntry localNote, NoteEntry noteEntry, String errorTip) {
        ImageTarget record = this.owner.getDownloadRecord();
        record.timestamp = 0;
        record.count = 0;
        this.owner.saveDownloadRecord(record);
        this.owner.save();
    }

    @Override
    public void onNoteDeleted(NoteEntry localNote, String fileId, String errorInfo) {
    }

    @Override
    public void onRemoteMerged(NoteEntry localNote, NoteEntry remoteNote, String bookId) {
        assert bookId != null;
        try {
            // Paired with store.close in the outer finally, which every return path reaches.
            this.owner.store.open();
            if (!bookId.equals(this.owner.getLocalId())) {
                this.owner.reopenAt(this.anchor);
                return;
            }
            boolean changed = false;
            // The lists are compared by reference, so any distinct list object triggers a rewrite
            // even with equal contents.
            if (localNote.getAnnotations() != remoteNote.getAnnotations()) {
                Database db = this.owner.store.getReadableDb();
                // Without a database the method returns before updating annotations or the cloud
                // version.
                if (db == null) {
                    return;
                }
                db.beginTransaction();
                try {
                    // The first statement takes only the book id. Each remote annotation is then
                    // written with that id, all inside one transaction.
                    String str = "" + this.owner.getId();
                    db.execSQL(Strings.get(""), (Object[]) new String[]{str});
                    for (NoteAnnotation note : remoteNote.getAnnotations()) {
                        Note converted = BookItem.buildNote(this.owner, this.owner.getBookFormat(), note);
                        db.execSQL(Strings.get(""), (Object[]) new String[]{str, "" + converted.getUpdatedAt(), converted.getKind().toString(), converted.toJson(), converted.getTag(), converted.getContentValue(), converted.getComment(), "" + converted.getDeletedAt()});
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    db.endTransaction();
                }
                changed = true;
            }
            this.owner.onAnnotationsChanged();
            this.owner.setCloudVersion(remoteNote.getCloudVersion(), "");
            if (changed) {
                this.owner.postCallback(this.owner, new EmptySyncCallback(this), false);
            }
        } finally {
            this.owner.store.close();
        }
    }
}
