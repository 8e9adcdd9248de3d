/*
 * Maps each caller key to its own generated table in one database, tracking keys, table names, an
 * info string and a version per key in a shared item table, with a separate table holding a schema
 * version. Each public method of DbCache first calls ensureLoaded, which creates missing
 * bookkeeping tables, loads the key-to-table map into memory, forgets entries whose table is gone,
 * and drops all per-key tables when the schema version is below 2. getUniqueName resolves or
 * invents a table name, insertIfAbsent registers a key and creates its table, and the read methods
 * assemble queries from QueryFilter, Order and Limit. applyOperations runs a batch of item and
 * metadata changes in one transaction, and every public method synchronizes on the instance, which
 * also guards the in-memory map.
 */
package app.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import app.reader.core.util.Strings;
import app.core.cache.store.db.CacheTypes.CacheItem;
import app.core.cache.store.db.CacheTypes.CacheOperation;
import app.core.cache.store.db.CacheTypes.Limit;
import app.core.cache.store.db.CacheTypes.OperationType;
import app.privacy.common.Logger.Database;

public class DbCache
{
    /**
     * Every read and write goes through this handle; helpers open their own transaction unless a
     * caller passes isTransaction false.
     */
    private final Database database;

    public DbCache(Database database)
    {
        this.database = database;
    }

    /**
     * Prefix for generated per-key table names; getUniqueName appends a millisecond timestamp to
     * it.
     */
    private static String uniquePrefix = Strings.decode("");
    /**
     * Bookkeeping table with one row per registered key, holding its generated table name, info
     * string and version.
     */
    private static String itemTable = Strings.decode("");
    private static String versionTable = Strings.decode("");

    /**
     * Stays null until ensureLoaded fills it, so null means not loaded. getUniqueName may add
     * names here that are not yet written to the item table.
     */
    private HashMap<String, String> uniqueNames = null;

    /**
     * Runs its body once per instance, while the map is still null. If it throws before assigning
     * the map, the next call retries the whole load.
     */
    private void ensureLoaded()
    {
        if (uniqueNames == null)
        {
            HashSet<String> tables = getTableNames();
            // The bookkeeping tables are created before they are queried, so a fresh database does
            // not fail on the read below.
            if (!tables.contains(versionTable)) createVersionTable();
            if (!tables.contains(itemTable)) createItemTable();

            HashMap<String, String> uniqueNames0 = new HashMap<String, String>();
            boolean oldVersion = false;

            Cursor cursor = database.rawQuery(Strings.decode("") + itemTable, new String[0]);
            if(cursor != null)
            {
                // A missing column means the item table predates it; the upgrade waits until after
                // the cursor is closed.
                oldVersion = cursor.getColumnIndex(Strings.decode("")) < 0;
                try
                {
                    if (cursor.moveToFirst())
                    {
                        do {
                            // Builds the key-to-table map from two columns of each item-table row,
                            // looked up by name.
                            uniqueNames0.put(cursor.getString(cursor.getColumnIndex(Strings.decode(""))), cursor.getString(cursor.getColumnIndex(Strings.decode(""))));
                        }
                        while (cursor.moveToNext());
                    }
                }
                finally
                {
                    cursor.close();
                }
                if(oldVersion) upgradeItemTable();
            }

            // Forget keys whose table no longer exists.
            ArrayList<String> removeIds = new ArrayList<String>();
            // Ids are collected first and removed in a second loop, because removing from the map
            // while iterating its key set would throw ConcurrentModificationException.
            for (String id : uniqueNames0.keySet()) { if (!tables.contains(uniqueNames0.get(id))) removeIds.add(id); }
            for (String id : removeIds) { uniqueNames0.remove(id); deleteKey(id); }
            // Assigned only after pruning, so other methods never see entries whose table is gone.
            uniqueNames = uniqueNames0;

            // Schema below version 2: drop every per-key table once, forget its key, and record the new version.
            if (getVersion() < 2)
            {
                for (String name : uniqueNames.values()) dropTable(name);
                for (String id : uniqueNames.keySet()) deleteKey(id);
                // With the map empty, later getUniqueName calls invent fresh names instead of
                // reusing dropped tables.
                uniqueNames.clear();
                setVersion(2);
            }
        }
    }

    /**
     * One column plus direction; buildQuery turns each into a sort term and updateItemColumns
     * turns each into an index.
     */
    public static class Order
    {
        public String column;
        public boolean ascending;

        public Order(String column, boolean ascending)
        {
            this.column = column;
            this.ascending = ascending;
        }
    }

    /**
     * Collects column 0 of every row the query returns. A null cursor gives an empty set, which
     * makes ensureLoaded create both bookkeeping tables.
     */
    private HashSet<String> getTableNames()
    {
        HashSet<String> tables = new HashSet<String>();
        String query = Strings.unscramble("");
        Cursor cursor = database.rawQuery(query, new String[0]);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    do {
                        tables.add(cursor.getString(0));
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return tables;
    }

    /**
     * Reads column 0 of the first row. An empty table or null cursor yields 0, which ensureLoaded
     * treats as below version 2 and resets.
     */
    private int getVersion()
    {
        String query = Strings.decode("") + versionTable;
        Cursor cursor = database.rawQuery(query, new String[0]);
        if(cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    return cursor.getInt(0);
                }
                return 0;
            }
            finally
            {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Updates every row first and inserts only when none was updated, so repeated calls do not add
     * rows once a row exists.
     */
    private void setVersion(int version)
    {
        database.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put(Strings.decode(""), version);

			int result = database.update(versionTable, values, null, null);
            if (result <= 0)
            {
                database.insert(versionTable, null, values);
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * The where clause is bound to the table argument; applyOperations passes the caller key here,
     * not the generated table name.
     */
    private void setItemVersion(String table, int version)
    {
        database.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put(Strings.decode(""), version);
			database.update(itemTable, values, Strings.decode(""), new String[] {table});
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Same matching as setItemVersion, writing the info column instead; a key with no row is left
     * unchanged.
     */
    private void updateInfo(String table, String info)
    {
        database.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put(Strings.decode(""), info);
			database.update(itemTable, values, Strings.decode(""), new String[] {table});
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Deletes all rows but leaves the table. Passing false lets applyOperations run this inside
     * its own open transaction.
     */
    private void deleteTable(String name, boolean isTransaction)
    {
        if (isTransaction) database.beginTransaction();
        try
        {
			database.delete(name, null, null);
            if (isTransaction) database.setTransactionSuccessful();
        }
        finally
        {
            if (isTransaction) database.endTransaction();
        }
    }

    /**
     * Failures are printed and not rethrown, so ensureLoaded goes on dropping the remaining
     * tables; a failed drop ends its transaction without being marked successful.
     */
    private void dropTable(String name)
    {
        database.beginTransaction();
        try
        {
            String query = String.format(Strings.decode(""), name, Strings.decode(""));
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            database.endTransaction();
        }
    }

    private void createVersionTable()
    {
        database.beginTransaction();
        try
        {
            String format = Strings.decode("");
            // The table name and a decoded fragment fill the format; the empty-table fallback in
            // getVersion covers the moment before setVersion writes a row.
            String query = String.format(format, versionTable, Strings.decode(""));
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    private void createItemTable()
    {
        database.beginTransaction();
        try
        {
            String format = Strings.decode("");
            // The format is filled with the item table name and four decoded fragments.
            String query = String.format(
                    format,
                    itemTable,
                    Strings.decode(""),
                    Strings.decode(""),
                    Strings.decode(""),
                    Strings.decode(""));
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Called from ensureLoaded and getItemVersion when a column is missing. Errors are printed,
     * not thrown, so the caller still returns its result.
     */
    private void upgradeItemTable()
    {
        database.beginTransaction();
        try
        {
            String format = Strings.decode("");
            String query = String.format(format, itemTable, Strings.decode(""));
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * The name is resolved before the transaction starts and is already in the map. The new row
     * starts with empty info and version 0.
     */
    private void insertKey(String key)
    {
        String tableName = getUniqueName(key);
        database.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put(Strings.decode(""), key);
            values.put(Strings.decode(""), tableName);
            values.put(Strings.decode(""), "");
            values.put(Strings.decode(""), 0);
			database.insert(itemTable, null, values);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Extra values go in first, so the fixed fields written after them win on a name clash. Each
     * item's rowId is overwritten with the value insert returns.
     */
    private void insertItems(String table, Collection<CacheItem> items, boolean isTransaction)
    {
        if (isTransaction) database.beginTransaction();
        try
        {
            for (CacheItem item : items)
            {
                ContentValues values = new ContentValues();
                if (item.extraValues != null) values.putAll(item.extraValues);
                values.put(Strings.decode(""), item.key);
                values.put(Strings.decode(""), item.data);
                values.put(Strings.decode(""), item.info);
                item.rowId = database.insert(table, null, values);
            }
            if (isTransaction) database.setTransactionSuccessful();
        }
        finally
        {
            if (isTransaction) database.endTransaction();
        }
    }

    /**
     * Issues one delete per key, so an empty collection does nothing.
     */
    private void deleteKeys(String tableName, Collection<String> keys, boolean isTransaction)
    {
        if (isTransaction) database.beginTransaction();
        try
        {
            for (String key : keys)
            {
				database.delete(tableName,
                        Strings.decode(""),
                        new String[] {key});
            }
            if (isTransaction) database.setTransactionSuccessful();
        }
        finally
        {
            if (isTransaction) database.endTransaction();
        }
    }

    /**
     * Touches only the item table; the key's own table and the in-memory map are left alone.
     */
    private void deleteKey(String path)
    {
        database.beginTransaction();
        try
        {
            database.delete(itemTable,
                    Strings.decode(""),
                    new String[] {path});
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Matches rows by item.key and rewrites data, info and any extra values; rowId is neither read
     * nor changed.
     */
    private void updateItems(String table, Collection<CacheItem> items, boolean isTransaction)
    {
        if (isTransaction) database.beginTransaction();
        try
        {
            for (CacheItem item : items)
            {
                ContentValues values = new ContentValues();
                if (item.extraValues != null) values.putAll(item.extraValues);
                values.put(Strings.decode(""), item.data);
                values.put(Strings.decode(""), item.info);
                database.update(table, values,
                        Strings.decode(""),
                        new String[] {item.key});
            }
            if (isTransaction) database.setTransactionSuccessful();
        }
        finally
        {
            if (isTransaction) database.endTransaction();
        }
    }

    /**
     * True when the query returns at least one row for key; a null cursor counts as absent.
     */
    private boolean hasItem(String table, String key)
    {
        String query = Strings.decode("") +
                table +
                Strings.decode("") +
                Strings.decode("") +
                Strings.decode("");
        boolean result = false;
		Cursor cursor = database.rawQuery(query, new String[] {key});
        if (cursor != null)
        {
            try
            {
                result = cursor.getCount() > 0;
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the open cursor; the caller must close it, as getItem does in its finally block.
     */
    private Cursor queryItemRow(String table, String key)
    {
        String query = Strings.decode("") + table +
                Strings.decode("") +
                Strings.decode("") +
                Strings.decode("");
        return database.rawQuery(query, new String[] {key });
    }

    private Cursor buildQuery(String tableName, Order[] orders, QueryFilter filter, Limit limit, String projection)
    {
        // A null filter or null args become an empty argument array for rawQuery. The selection
        // text is appended as given, and only its arguments are bound.
        String filterString = (filter == null ? null : filter.selection);
        String[] filterArgs = (filter == null ? null : filter.selectionArgs);
        if(filterArgs == null) filterArgs = new String[0];

        String selectOrder = null;
        if (orders != null && orders.length > 0)
        {
            StringBuilder orderBuilder = new StringBuilder();
            for (int i = 0; i < orders.length; i++)
            {
                // Sort terms are joined in array order, so the first Order is the primary sort.
                if (i > 0) orderBuilder.append(Strings.decode(""));
                orderBuilder.append(orders[i].column).append(Strings.decode("")).append(orders[i].ascending ? Strings.decode("") : Strings.decode(""));
            }
            selectOrder = orderBuilder.toString();
        }

        String selectLimit = null;
        String selectOffset = null;
        if (limit != null)
        {
            // A count of 0 or less becomes Integer.MAX_VALUE, so an offset can still follow a
            // limit. Example: count 0 and offset 20 give limit "2147483647" and offset "20";
            // offset -1 adds no offset clause.
            selectLimit = (limit.count > 0 ? String.valueOf(limit.count) : String.valueOf(Integer.MAX_VALUE));
            selectOffset = (limit.offset >= 0 ? String.valueOf(limit.offset) : null);
        }

        StringBuilder sb = new StringBuilder();
        // Clauses are appended in a fixed order: projection and table, then filter, sort, limit
        // and offset, each only when non-empty.
        sb.append(String.format(Strings.decode("") , projection)).append(tableName);
        if(!TextUtils.isEmpty(filterString)) sb.append(Strings.decode("") + filterString);
        if(!TextUtils.isEmpty(selectOrder)) sb.append(Strings.decode("") + selectOrder);
        if(!TextUtils.isEmpty(selectLimit)) sb.append(Strings.decode("") + selectLimit);
        if(!TextUtils.isEmpty(selectOffset)) sb.append(Strings.decode("") + selectOffset);

		Cursor cursor = database.rawQuery(sb.toString(), filterArgs);
        return cursor;
    }

    /**
     * keyOnly picks the narrower of two decoded projections; getKeysWithLimit passes true and then
     * reads its column by name.
     */
    private Cursor queryItems(String tableName, Order[] orders, QueryFilter filter, Limit limit, boolean keyOnly)
    {
        String projection = keyOnly ? Strings.decode("") : Strings.decode("");
        return buildQuery(tableName, orders, filter, limit, projection);
    }

    /**
     * Looks up the key's item-table row; getItemVersion and getItemInfo read different columns of
     * it.
     */
    private Cursor queryVersion(String key)
    {
        String query = Strings.decode("") + itemTable + Strings.decode("") + Strings.decode("") +
                Strings.decode("");
        return database.rawQuery(query, new String[] {key});
    }

    /**
     * Used by remove on the generated table name before the key's bookkeeping row is deleted.
     */
    private void clearTable(String name)
    {
        database.beginTransaction();
        try
        {
            String query = String.format(Strings.decode(""), name);
            database.execSQL(query);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * A known key returns its stored name. Otherwise a name is built from the current time and
     * stepped by 7 ms until unused: if prefix+1000 is taken, prefix+1007 is tried. The new name is
     * kept only in memory until insertKey writes it.
     */
    private String getUniqueName(String key)
    {
        ensureLoaded();
        String uniqueName = uniqueNames.get(key);
        if (!TextUtils.isEmpty(uniqueName)) return uniqueName;

        // Name the table after the current time, stepping forward until the name is unused.
        long currentTime = System.currentTimeMillis();
        String tmpName = uniquePrefix + currentTime;
        while (true)
        {
            boolean uniqueExists = false;
            for (String name : uniqueNames.values())
            {
                if (name.equals(tmpName)) { uniqueExists = true; break; }
            }

            if (!uniqueExists) break;

            currentTime += 7;
            tmpName = uniquePrefix + currentTime;
        }

        uniqueNames.put(key, tmpName);
        return tmpName;
    }

    /**
     * Returns column 0 of each row in cursor order, or an empty list when nothing matches or the
     * cursor is null.
     */
    public Collection<String> getKeys(String tableName, QueryFilter filter, Order[] orders, Limit limit)
    {
        synchronized (this)
        {
            ensureLoaded();

            LinkedList<String> IDs = new LinkedList<String>();
            String uniqueName = getUniqueName(tableName);

			Cursor cursor = buildQuery(uniqueName, orders, filter, limit, Strings.decode(""));
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        do {
                            IDs.add(cursor.getString(0));
                        }
                        while (cursor.moveToNext());
                    }

                }
                finally
                {
                    cursor.close();
                }
            }
            return IDs;
        }
    }

    /**
     * Reads columns by position 0, 1 and 2 as key, info and row id, so it relies on the order of
     * the decoded projection; data is left unset.
     */
    public Collection<CacheItem> getItemsInfo(String tableName, QueryFilter filter, Order[] orders, Limit limit)
    {
        synchronized (this)
        {
            ensureLoaded();

            LinkedList<CacheItem> items = new LinkedList<CacheItem>();
            String uniqueName = getUniqueName(tableName);

			Cursor cursor = buildQuery(uniqueName, orders, filter, limit, Strings.decode(""));
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        do {
                            CacheItem item = new CacheItem();
                            item.key = cursor.getString(0);
                            item.info = cursor.getString(1);
                            item.rowId = cursor.getLong(2);
                            items.add(item);
                        }
                        while (cursor.moveToNext());
                    }

                }
                finally
                {
                    cursor.close();
                }
            }
            return items;
        }
    }

    /**
     * Same as getItemsInfo, except column 1 fills data, not info.
     */
    public Collection<CacheItem> getItems(String tableName, QueryFilter filter, Order[] orders, Limit limit)
    {
        synchronized (this)
        {
            ensureLoaded();

            LinkedList<CacheItem> items = new LinkedList<CacheItem>();
            String uniqueName = getUniqueName(tableName);

			Cursor cursor = buildQuery(uniqueName, orders, filter, limit, Strings.decode(""));
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        do {
                            CacheItem item = new CacheItem();
                            item.key = cursor.getString(0);
                            item.data = cursor.getString(1);
                            item.rowId = cursor.getLong(2);
                            items.add(item);
                        }
                        while (cursor.moveToNext());
                    }

                }
                finally
                {
                    cursor.close();
                }
            }
            return items;
        }
    }

    public Collection<String> getKeysWithLimit(String tableName, Order[] orders, int offset)
    {
        synchronized (this)
        {
            ensureLoaded();

            // Without orders, a single descending sort on one decoded column is used.
            if(orders == null || orders.length == 0) orders = new Order[] {new Order(Strings.decode(""), false) };

            LinkedList<String> IDs = new LinkedList<String>();
            String uniqueName = getUniqueName(tableName);

			// Passes offset and 0 to Limit with keyOnly true.
			Cursor cursor = queryItems(uniqueName, orders, null, new Limit(offset, 0), true);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        do {
                            IDs.add(cursor.getString(cursor.getColumnIndex(Strings.decode(""))));
                        }
                        while (cursor.moveToNext());
                    }

                }
                finally
                {
                    cursor.close();
                }
            }
            return IDs;
        }
    }

    /**
     * Returns -1 when the key has no item-table row or the cursor is null, 0 when the version
     * column is missing (it then upgrades the table), otherwise the stored version.
     */
    public synchronized int getItemVersion(String key)
    {
        ensureLoaded();
        boolean oldVersion = false;
        int result = -1;
		Cursor cursor = queryVersion(key);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    oldVersion = cursor.getColumnIndex(Strings.decode("")) < 0;
                    result = (oldVersion ? 0 : cursor.getInt(cursor.getColumnIndex(Strings.decode(""))));
                }
            }
            finally
            {
                cursor.close();
            }
            if(oldVersion) upgradeItemTable();
        }

        return result;
    }

    /**
     * Returns null when the key has no item-table row or the cursor is null.
     */
    public synchronized String getItemInfo(String key)
    {
        ensureLoaded();

        String info = null;
		Cursor cursor = queryVersion(key);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    info = cursor.getString(cursor.getColumnIndex(Strings.decode("")));
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return info;
    }

    /**
     * key picks the table and itemID picks the row; returns null when no row matches.
     */
    public synchronized CacheItem getItem(String key, String itemID)
    {
        ensureLoaded();
        CacheItem item = null;

        String tableName = getUniqueName(key);
        Cursor cursor = queryItemRow(tableName, itemID);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    item = new CacheItem();
                    item.key = cursor.getString(cursor.getColumnIndex(Strings.decode("")));
                    item.data = cursor.getString(cursor.getColumnIndex(Strings.decode("")));
                    item.rowId = cursor.getLong(cursor.getColumnIndex(Strings.decode("")));
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * The name is resolved before the key is forgotten, so the right table's rows are cleared
     * before the bookkeeping row and map entry go.
     */
    public synchronized void remove(String tableName)
    {
        ensureLoaded();
        String uniqueName = getUniqueName(tableName);
        clearTable(uniqueName);
        deleteKey(tableName);
        uniqueNames.remove(tableName);
    }

    /**
     * All operations share one outer transaction, and the helpers get false so they do not open
     * their own. Version and info changes target the key's item-table row, while item changes
     * target its generated table.
     */
    public void applyOperations(String key, ArrayList<CacheOperation> operations)
    {
        synchronized (this)
        {
            ensureLoaded();
            String tableName = getUniqueName(key);
            database.beginTransaction();
            try
            {
                // Reused one-element lists, emptied after every operation so each helper call sees
                // only the current item.
                ArrayList<CacheItem> items = new ArrayList<CacheItem>(1);
                ArrayList<String> IDs = new ArrayList<String>(1);

                for (int i = 0; i < operations.size(); i++)
                {
                    CacheOperation operation = operations.get(i);
                    if (operation.type == OperationType.UpdateVersion)
                    {
                        int version = getItemVersion(key);
                        // Only raises a version, and only for a key with a row: stored 3 with op 5
                        // writes 5, op 2 is skipped, and -1 (no row) is skipped.
                        if (version >= 0 && version < operation.version) setItemVersion(key, operation.version);
                    }
                    else if (operation.type == OperationType.UpdateInfo)
                    {
                        updateInfo(key, operation.info);
                    }
                    else if (operation.type == OperationType.ClearItems)
                    {
                        deleteTable(tableName, false);
                    }
                    else if (operation.type == OperationType.DeleteItem)
                    {
                        IDs.add(operation.item.key);
                        deleteKeys(tableName, IDs, false);
                    }
                    else if (operation.type == OperationType.SaveItem)
                    {
                        items.add(operation.item);
                        // Chooses update or insert by checking for an existing row with the item's
                        // key, so saving an item twice does not add a duplicate row.
                        boolean itemExist = hasItem(tableName, operation.item.key);
                        if (itemExist) updateItems(tableName, items, false);
                        else insertItems(tableName, items, false);
                    }

                    items.clear();
                    IDs.clear();
                }

                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
    }

    /**
     * Unlike applyOperations, the deletes run in their own transaction.
     */
    public synchronized void removeItems(String tableName, Collection<String> IDs)
    {
        ensureLoaded();
        String uniqueName = getUniqueName(tableName);
        deleteKeys(uniqueName, IDs, true);
    }

    /**
     * Builds a column list from decoded fragments plus each requested name and type, skipping any
     * name equal, ignoring case, to one decoded name. It then runs one formatted statement and
     * creates an index per Order, all in one transaction.
     */
    private void updateItemColumns(String tableName, ColumnUpdate[] updateColumns, Order[] addIndexes)
    {
        database.beginTransaction();
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append(Strings.decode(""));
            sb.append(Strings.decode(""));
            sb.append(Strings.decode(""));

            if (updateColumns != null && updateColumns.length > 0)
            {
                for (int i = 0; i < updateColumns.length; i++)
                {
                    ColumnUpdate column = updateColumns[i];
                    if(!column.name.equalsIgnoreCase(Strings.decode(""))) sb.append(Strings.decode("")).append(column.name).append(Strings.decode("")).append(column.type);
                }
            }

            String query = String.format(Strings.decode(""), tableName, sb.toString());
            database.execSQL(query);

            if (addIndexes != null && addIndexes.length > 0)
            {
                for (int i = 0; i < addIndexes.length; i++)
                {
                    Order order = addIndexes[i];
                    if(order != null && !order.column.equalsIgnoreCase(Strings.decode("")))
                    {
                        // The index name is the table name, a decoded separator and the column
                        // name; null orders and the excluded column are skipped.
                        query = String.format(Strings.decode(""), tableName + Strings.decode("") + order.column, tableName, order.column + (order.ascending ? Strings.decode("") : Strings.decode("")));
                        database.execSQL(query);
                    }
                }
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Returns early only when the key is mapped and its table exists. A name that getUniqueName
     * only invented during a read has no table, so the key is registered here.
     */
    public synchronized void insertIfAbsent(String table, ColumnUpdate[] updateColumns, Order[] addIndexes)
    {
        ensureLoaded();
        if (uniqueNames.containsKey(table) && getTableNames().contains(uniqueNames.get(table))) return;
        insertKey(table);
        // insertKey has already put the name into the map through getUniqueName, so this lookup is
        // not null.
        updateItemColumns(uniqueNames.get(table), updateColumns, addIndexes);
    }
}
