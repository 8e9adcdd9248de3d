/*
 * Keeps only the BookItem records from the given list. Off the main thread, it passes them to the
 * shared PageRange instance's updateBooks with false. When that returns, it calls the callback, if
 * one was given, with onDone(false) on the main thread.
 */
package app.book.model;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CacheFlushTask extends AsyncTask<Void, Integer, Void> {

    private LoadListener callback;
	private List<BookItem> tasks;
    
    public CacheFlushTask(List<DbRecord> tasks, LoadListener callback) {
        this.callback = callback;
    	this.tasks = new ArrayList<BookItem>();
    	// Records of any other type are dropped, so a list with no BookItem makes doInBackground
    	// skip the update.
    	for(DbRecord record : tasks) {
    		if(record instanceof BookItem) {
    			this.tasks.add((BookItem)record);
    		}
    	}
    }
	
	@Override
	protected Void doInBackground(Void... params) {
        if (!tasks.isEmpty()) {
            PageRange downloader = PageRange.getInstance();
            downloader.updateBooks(tasks, false);
        }
       
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (callback != null) {
		    callback.onDone(false);
        }
	}
}
