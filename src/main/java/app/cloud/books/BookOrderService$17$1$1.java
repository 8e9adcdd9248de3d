package app.cloud.books;

import java.util.Comparator;

class BookOrderService$17$1$1
implements Comparator<NoteAnnotation> {
    final BookOrderService$17$1 this$2;

    BookOrderService$17$1$1(BookOrderService$17$1 task) {
        this.this$2 = task;
    }

    @Override
    public int compare(NoteAnnotation first, NoteAnnotation second) {
        if (first.getStartPos().isBefore(second.getStartPos())) {
            return -1;
        }
        if (first.getStartPos().isAfter(second.getStartPos())) {
            return 1;
        }
        return 0;
    }
}
