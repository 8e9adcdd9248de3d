package app.main.core.ui;

/**
 * How a flipping pager shows its pages as they slide: a page {@code position} pages away from
 * the one shown is drawn at {@link FlipState#scaleFor}.
 */
public final class PageFlip {
    private PageFlip() {
    }

    public static class FlipState {
        private int count = 1;

        /** The pager tells the state how many pages it holds. */
        public void setPageCount(int count) {
            // A count of zero or less is kept as 1, so scaleFor never divides by zero.
            this.count = Math.max(1, count);
        }

        /** The pages that the curve spans. */
        protected int pageCount() {
            return count;
        }

        /** The scale of a page the given number of pages away: smaller the further it is, down to a half. */
        protected float scaleFor(float position) {
            // With 4 pages, a page 2 away is 1 - 2/8 = 0.75; a page 4 or more away stays at 0.5.
            return Math.max(0.5f, 1.0f - Math.abs(position) / (2.0f * pageCount()));
        }

        /**
         * Subclasses change the curve by overriding scaleFor or pageCount; this entry point stays
         * the same.
         */
        public float getScale(float position) {
            return scaleFor(position);
        }
    }
}
