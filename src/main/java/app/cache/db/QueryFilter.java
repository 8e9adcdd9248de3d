/*
 * Carries a selection clause and its bound arguments for DbCache queries.
 */
package app.cache.db;

public class QueryFilter
{
    public String selection;
    public String[] selectionArgs;
}
