package app.reader.core.util.cache;

import app.cache.db.DbCache;

/** Which items of a cache a query takes and in what order, both as a rule and as SQL. */
public final class Query {
    private Query() {
    }

    public interface QueryFilter<T> {
        boolean matches(T item);

        /**
         * The same rule as matches, in the form the database query takes.
         */
        app.cache.db.QueryFilter getFilter();
    }

    public interface SortComparator {
        int compare(Object item1, Object item2);

        /**
         * The same order as compare, as database sort options.
         */
        DbCache.Order[] toSortOptions();
    }
}
