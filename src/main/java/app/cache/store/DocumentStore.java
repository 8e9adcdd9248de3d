/*
 * Keeps download tasks on top of BaseDrawable and looks each one up by URL, so an existing task is
 * reused before a new one is built. A caller gets a task from obtainInfo and then passes it to
 * startTask. startTask attaches a handler that routes every lifecycle callback back into dispatch,
 * then schedules the task. When the base class asks for a payload, createPayload wraps the task in
 * a DownloadPayload built from the store's key and cache.
 */
package app.cache.store;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

import app.privacy.reader.common.async.work.BookItem;
import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.PageDrawableBase;
import app.privacy.reader.common.async.work.SessionItem;
import app.reader.common.filter.ItemMatcher;
import app.reader.core.util.task.item.ItemHandler;

public class DocumentStore extends BaseDrawable
{


  public DocumentStore(Context context, String str, String str1, PageDrawableBase drawableBase, ThreadPoolExecutor threadPoolExecutor)
  {
    super(context, str, str1, drawableBase, threadPoolExecutor);
  }

  /**
   * An existing task for str2 is returned through add instead of a new one, so repeated calls with
   * the same URL reuse the stored task. str2 is passed to the constructor twice, as given.
   */
  public DownloadTask obtainInfo(String str2, String str3, String str4, int i)
  {
      DownloadTask existing = findInfo(str2);
      DownloadTask task = existing != null ? existing : new DownloadTask(this.getDataDir(),
        this.getCurrentTime(), str2, str2, str3, str4, i);
      return (DownloadTask) add(task);
  }

  public void startTask(DownloadTask task)
  {
    // submit attaches the handler before schedule is called. Each of the four lifecycle callbacks
    // casts the item to DownloadTask and hands it, together with the handler itself, to dispatch.
    this.submit(task, new ItemHandler(){

      @Override
      public void onAdded(Item item)
      {
        handleAdded((DownloadTask)item);
      }

      @Override
      public void onUpdated(Item item)
      {
        handleUpdated((DownloadTask)item);
      }

      @Override
      public void onRemoved(Item item)
      {
        handleRemoved((DownloadTask)item);
      }

      @Override
      public void onFinished(Item item)
      {
        handleFinished((DownloadTask)item);
      }

      @Override
      public SessionItem.Outcome createSession(Item item, Item.Step request)
      {
        return this.createSession((DownloadTask)item, request);
      }

      // Each session request gets a fresh LoginDialogListener, and the task argument is not
      // consulted.
      public SessionItem.Outcome createSession(DownloadTask it, Item.Step request)
      {
        return (new LoginDialogListener()).evaluate(request);
      }

      public void handleAdded(DownloadTask it)
      {
        DocumentStore.this.dispatch(it, this);
      }

      public void handleUpdated(DownloadTask it)
      {
        DocumentStore.this.dispatch(it, this);
      }

      public void handleRemoved(DownloadTask it)
      {
        DocumentStore.this.dispatch(it, this);
      }

      public void handleFinished(DownloadTask it)
      {
        DocumentStore.this.dispatch(it, this);
      }

    });
      schedule(task);
  }

    public final DownloadTask findInfo(final String link)
    {
    // Matching is exact and case-sensitive on the URL. obtainInfo treats a null result as no
    // match.
    return (DownloadTask)find(new ItemMatcher<DownloadTask>(){

      @Override
      public boolean matches(DownloadTask it)
      {
        return it.getUrl().equals(link);
      }

    });
    }

    protected DownloadPayload newTask(DownloadTask task)
  {
    return new DownloadPayload(this.getKey(), task, this.getCache());
  }

  /**
   * Every item reaching this method must be a DownloadTask, or the cast throws ClassCastException.
   */
  @Override
  protected BookItem createPayload(Item item) {
    BookItem task = newTask((DownloadTask)item);
    return task;
  }

}
