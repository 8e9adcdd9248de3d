package app.reader.model.chapter;

/**
 * The shelf database's columns that a serial's record keeps beside a book's: by position in a
 * cursor (ColumnIndex) and by name (ColumnName, whose names are the constants').
 */
public final class BookSchema {
    private BookSchema() {
    }

    public static final class BooksTable {
        private BooksTable() {
        }

        public enum ColumnIndex {
            ID, SERIAL_DETAIL, SERIAL_UPDATES, SERIAL_CHAPTERS, SERIAL_PRICES, SERIAL_SHA1S, SERIAL_DISCOUNT_INFO, DRM
        }

        public enum ColumnName {
            ID, SERIAL_DETAIL, SERIAL_UPDATES, SERIAL_CHAPTERS, SERIAL_PRICES, SERIAL_SHA1S, SERIAL_DISCOUNT_INFO, DRM
        }
    }
}
