/*
 * Orders annotations by start position, earliest first. AnnotationPushTask uses it to sort its
 * merged list.
 */
package app.cloud.books;

import java.util.Comparator;

class AnnotationStartComparator
implements Comparator<NoteAnnotation> {
    final AnnotationPushTask task;

    AnnotationStartComparator(AnnotationPushTask task) {
        this.task = task;
    }

    @Override
    public int compare(NoteAnnotation first, NoteAnnotation second) {
        if (first.getStartPos().isBefore(second.getStartPos())) {
            return -1;
        }
        if (first.getStartPos().isAfter(second.getStartPos())) {
            return 1;
        }
        // Equal start positions give 0, which leaves their relative order to the stable sort.
        return 0;
    }
}
