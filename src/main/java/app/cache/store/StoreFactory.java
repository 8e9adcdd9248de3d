/*
 * Hands out one store per pair of path and name and keeps a folder's Book entries in a lazily
 * opened item cache. getStore on the singleton memoizes PathStore objects in a two-level map, so
 * callers asking for the same pair share one store and its lock. A PathStore keeps a summary
 * PageLink in the cache info and indexes entries by absolute-path id, with a folder value used for
 * listing. Removing an owned entry also removes every entry listed under its id, recursively.
 */
package app.cache.store;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;
import app.cache.db.BaseCache;
import app.cache.db.CacheModels;
import app.cache.db.ColumnUpdate;
import app.cache.db.CacheType;
import app.cache.db.DbCache;
import app.reader.core.util.cache.Query;

public class StoreFactory implements FeatureHost
{


  /**
   * Built in the static initializer, so the single instance exists once the class loads while the
   * constructor stays private.
   */
  private static final StoreFactory INSTANCE;
  /**
   * The outer key is the folder path and the inner key is the store name. It is only touched
   * inside the synchronized getStore.
   */
  private final HashMap<String, HashMap<String, PathStore>> stores = new HashMap();

  static
  {
    INSTANCE = new StoreFactory();
  }

  private StoreFactory()
  {
  }

  public static StoreFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * Every public method locks on the instance. Because getStore returns the same object for the
   * same pair, all calls on one pair are serialized, and nested calls such as saveFile into
   * saveFiles re-enter the same lock.
   */
  private static class PathStore
    implements TaskStore
  {
    /**
     * Stays null until ensureOpen runs. Every public method calls ensureOpen first.
     */
    private BaseCache task;
    private final String folder;
    private final String name;
    
    public PathStore(String folder, String name)
    {
      this.folder = folder;
      this.name = name;
    }
    
    // Opens the cache on first use and fills in its info when it is still blank
    private void ensureOpen()
    {
      if (this.task == null)
      {
        this.task = new BaseCache(Strings.text("") + this.folder + Strings.text("") + this.name, CacheType.ITEMS, 
          new EntrySerializer(), new UniqueIdComparator(), 0);
        // A blank folder marks info that has never been written. In that case folder and name are
        // filled in and the link is cleared, while info that is already filled is left as it is.
        StoreInfo info = (StoreInfo)this.task.queryInfo();
        if (TextUtils.isEmpty(info.folder))
        {
          info.folder = this.folder;
          info.name = this.name;
          info.link = null;
          this.task.updateInfo(info);
        }
      }
    }
    
    @Override
    public synchronized PageLink getSummary()
    {
      ensureOpen();
      StoreInfo info = (StoreInfo)this.task.queryInfo();
      return info.link;
    }
    
    @Override
    public synchronized Book findFile(String obj)
    {
      ensureOpen();
      // Ids are absolute paths, so relative and absolute spellings of one file resolve to the same
      // key.
      String uniqueKey = new File(obj).getAbsolutePath();
      return (Book)this.task.queryItem(uniqueKey);
    }
    
    @Override
    public void replaceFiles(String folder, Collection<Book> file)
    {
      synchronized (this)
      {
        ensureOpen();
        // Both the stored entries of folder and the incoming ones are split by isOwned. Linked
        // entries are replaced wholesale. An owned entry is kept only if a candidate has the same
        // exact name and the same extension ignoring case.
        Collection<Book> existingEntries = listFiles(folder);
        ArrayList<Book> localFiles = new ArrayList<Book>();
        ArrayList<Book> linkedFiles = new ArrayList<Book>();
        for (Book existingEntry : existingEntries) {
          (existingEntry.isOwned() ? localFiles : linkedFiles).add(existingEntry);
        }
        ArrayList<Book> localCandidates = new ArrayList<Book>();
        ArrayList<Book> linkedCandidates = new ArrayList<Book>();
        for (Book entry : file) {
          (entry.isOwned() ? localCandidates : linkedCandidates).add(entry);
        }
        // Owned entries that no longer appear among the owned candidates
        ArrayList<Book> removedLocalEntries = new ArrayList<Book>();
        for (Book localEntry : localFiles)
        {
          boolean isRemoved = true;
          for (Book candidate : localCandidates)
          {
            if ((localEntry.getName().equals(candidate.getName())) && (localEntry.getExtension().equalsIgnoreCase(candidate.getExtension())))
            {
              isRemoved = false;
              break;
            }
          }
          if (isRemoved) {
            removedLocalEntries.add(localEntry);
          }
        }
        // Removing the owned entries that vanished also removes their children through
        // deleteFiles.
        saveFiles(removedLocalEntries);
        saveFiles(linkedFiles);
        this.task.insertItems(linkedCandidates);
        // A matched candidate is marked synced only when the stored match reports isChanged and
        // both versions are equal. For example, a stored entry that is changed at version 3 plus a
        // candidate at version 3 gives synced, a candidate at version 4 gives dirty, and an
        // unchanged stored entry always gives dirty.
        for (Book candidate : localCandidates)
        {
          Book match = null;
          for (Book entry : localFiles) {
            if ((entry.getName().equals(candidate.getName())) && (entry.getExtension().equalsIgnoreCase(candidate.getExtension())))
            {
              match = entry;
              break;
            }
          }
          if (match != null)
          {
            if (!match.isChanged()) {
              candidate.markDirty();
            } else if (match.getVersion() != candidate.getVersion()) {
              candidate.markDirty();
            } else {
              candidate.markSynced();
            }
          }
          else {
            candidate.markDirty();
          }
        }
        this.task.insertItems(localCandidates);
      }
    }

    @Override
    public void saveFiles(Collection<Book> file)
    {
      synchronized (this)
      {
        ensureOpen();
        // Removes the given entries. For each owned one it first removes every entry whose folder
        // is that entry's id, and deleteFiles calls back into this method, so nested owned entries
        // cascade to any depth.
        for (Book entry : file) {
          if (entry.isOwned()) {
            deleteFiles(entry.getId());
          }
        }
        this.task.deleteItems(file);
      }
    }
    
    @Override
    public synchronized void saveSummary(PageLink page)
    {
      ensureOpen();
      StoreInfo info = (StoreInfo)this.task.queryInfo();
      info.link = page;
      this.task.updateInfo(info);
    }
    
    @Override
    public synchronized void saveFile(Book entry)
    {
      ensureOpen();
      // findFile turns the id into an absolute path before the lookup. An owned entry replacing an
      // owned one with the same name becomes dirty if the versions differ and synced if they match
      // and the old one was changed; otherwise the flag it carries is kept. A different name
      // removes the old entry with its children and inserts a dirty one. An owned entry replacing
      // a linked one deletes the old row and inserts a dirty one. A linked entry replacing an
      // owned one removes the owned entry with its children first.
      Book existingEntry = findFile(entry.getId());
      if (entry.isOwned()) {
        if (existingEntry == null)
        {
          entry.markDirty();
          this.task.insertItem(entry);
        }
        else if (existingEntry.isOwned())
        {
          if (existingEntry.getName().equals(entry.getName()))
          {
            if (existingEntry.getVersion() != entry.getVersion()) {
              entry.markDirty();
            } else if (existingEntry.isChanged()) {
              entry.markSynced();
            }
            this.task.updateItem(entry);
          }
          else
          {
            saveFiles(Arrays.asList(new Book[] { existingEntry }));
            entry.markDirty();
            this.task.insertItem(entry);
          }
        }
        else
        {          this.task.deleteItem(existingEntry);
          entry.markDirty();
          this.task.insertItem(entry);
        }
      }
      else if (existingEntry == null) {
        this.task.insertItem(entry);
      } else if (existingEntry.isOwned()) {
        saveFiles(Arrays.asList(new Book[] { existingEntry }));
        this.task.insertItem(entry);
      } else {
        this.task.updateItem(entry);
      }
    }
    
    @Override
    public synchronized Collection<Book> listFiles(String path)
    {
      ensureOpen();
      // The in-memory check compares folders ignoring case. The same absolute path is passed as
      // the only selection argument for the database-side filter.
      final String folderKey = new File(path).getAbsolutePath();
      return this.task.queryItems(new Query.QueryFilter<Book>(){

        @Override
        public boolean matches(Book entry)
        {
          return entry.getFolder().equalsIgnoreCase(folderKey);
        }

        @Override
        public app.cache.db.QueryFilter getFilter()
        {
          app.cache.db.QueryFilter filter = new app.cache.db.QueryFilter();
          filter.selection = Strings.text("");
          filter.selectionArgs = new String[] { folderKey };
          return filter;
        }

      }, null, null);
    }
    
    @Override
    public synchronized void deleteFiles(String folder)
    {
      ensureOpen();
      Collection<Book> fileList = listFiles(folder);
      saveFiles(fileList);
    }
    
    private static class StoreInfo
    {
      public String folder = null;
      public String name = null;
      /**
       * Defaults to an empty PageLink, but ensureOpen sets it to null on first initialisation.
       */
      public PageLink link = new PageLink();
    }
    
    private static class EntrySerializer extends CacheModels.Serializer
    {
      public static ColumnUpdate[] columns = new ColumnUpdate[] { new ColumnUpdate(Strings.text(""), Strings.text("")) };

      public String getId(Book entry)
      {
        return entry.getId();
      }
      
      public JSONObject infoToJson(StoreInfo info)
      {
        JSONObject json = new JSONObject();
        // A null info yields an empty object. A JSONException is swallowed, so a failed put leaves
        // the object partly filled.
        if (info != null) {
          try
          {
            json.put(Strings.text(""), info.folder);
            json.put(Strings.text(""), info.name);
            if (info.link != null) {
              json.put(Strings.text(""), info.link.toJson());
            }
          }
          catch (JSONException ignored) {}
        }
        return json;
      }
      
      public JSONObject itemToJson(Book entry, JSONObject json)
      {
        return entry.toJson();
      }
      
      public StoreInfo infoFromJson(JSONObject json)
      {
        StoreInfo info = new StoreInfo();
        // Empty JSON yields a StoreInfo with a null folder, which ensureOpen treats as blank and
        // initialises.
        if (!ReaderUtils.isEmptyJson(json))
        {
          info.folder = json.optString(Strings.text(""));
          info.name = json.optString(Strings.text(""));
          JSONObject linkData = json.optJSONObject(Strings.text(""));
            // A missing link object becomes an empty PageLink rather than null.
            if (linkData != null)
                info.link = new PageLink(linkData);
            else
                info.link = new PageLink();
        }
        return info;
      }

      public Book itemFromJson(String key, JSONObject json)
      {
          Book book = null;
          try {
              // An entry whose JSON fails to parse yields null instead of throwing.
              book = new Book(json);
          } catch (JSONException e) {
              return null;
          }
          return book;
      }
      
      public ContentValues toValues(Book entry)
      {
        ContentValues values = new ContentValues();
        // The folder is the only property value written for an item.
        values.put(Strings.text(""), entry.getFolder());
        return values;
      }

      @Override
      public ColumnUpdate[] getPropertyDefinitions()
      {
        return columns;
      }

      @Override
      public JSONObject serializeInfoToJson(Object obj)
      {
        return infoToJson((StoreInfo)obj);
      }

      @Override
      public Object deserializeItemFromJson(String key, Object json)
      {
        return itemFromJson(key, (JSONObject)json);
      }

      @Override
      public String getUniqueId(Object obj)
      {
        return getId((Book)obj);
      }

      @Override
      public Object deserializeInfoFromJson(JSONObject json)
      {
        return infoFromJson(json);
      }

      @Override
      public Object serializeItemToJson(Object obj, Object json)
      {
        return itemToJson((Book)obj, (JSONObject)json);
      }

      @Override
      public ContentValues getPropertyValues(Object obj)
      {
        return toValues((Book)obj);
      }

    }
    
    /**
     * The in-memory order compares ids as strings, so "/a/b" sorts before "/a/c". toSortOptions
     * supplies two ascending orders for the database side.
     */
    class UniqueIdComparator implements Query.SortComparator
    {

      @Override
      public int compare(Object entry1, Object entry2)
      {
        return compareItems((Book) entry1, (Book) entry2);
      }

      public int compareItems(Book e1, Book e2)
      {
        return e1.getId().compareTo(e2.getId());
      }

      @Override
      public DbCache.Order[] toSortOptions()
      {
        DbCache.Order[] options = new DbCache.Order[] { new DbCache.Order(Strings.text(""), true), new DbCache.Order(Strings.text(""), true) };
        return options;
      }
      
    }
    
  }
  
  @Override
  public synchronized TaskStore getStore(String path, String name)
  {
    // The inner map and the store are created on the first request for a pair. Later calls return
    // the same PathStore, whose cache stays unopened until a method on it is used.
    HashMap<String, PathStore> dirMap = this.stores.get(path);
    if (dirMap == null)
    {
      dirMap = new HashMap<String, PathStore>();
      this.stores.put(path, dirMap);
    }
    PathStore store = dirMap.get(name);
    if (store == null)
    {
      store = new PathStore(path, name);
      dirMap.put(name, store);
    }
    return store;
  }

}
