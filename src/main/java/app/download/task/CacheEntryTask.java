/*
 * Download entry type that adds label and source strings to the base JSON form and hands each
 * entry to an HttpDownloadTask for the transfer. Every instance shares one HTTP client, set up
 * once in the static initializer. That client's socket buffer is 128 * 1024 = 131072 bytes.
 * fromJson fills the extra fields first and then lets the base class read the rest. toJson builds
 * the base object and then adds the extra fields.
 */
package app.download.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.privacy.common.util.http.HttpClientManager;

class CacheEntryTask extends DownloadFile {
	private static final DefaultHttpClient httpClient;
	static {
		httpClient = HttpClientManager.getInstance().getClient(
				CacheEntryTask.class.getName());
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setSocketBufferSize(httpParams, 128 * 1024);
		httpClient.setParams(httpParams);
	}

	public CacheEntryTask(Context context, long entryId, SQLiteDatabase db,
			PersistentTaskListener taskListener, File cacheDir) {
		super(context, entryId, db, taskListener, cacheDir);
	}

	@Override
	protected JSONObject toJson(PointLong item) throws JSONException {
		assert item != null;
		JSONObject jsonData = super.toJson(item);
		// The cast assumes the item is an ExtraFields; any other PointLong subclass throws
		// ClassCastException here.
		ExtraFields data_ = (ExtraFields) item;
		assert data_ != null;
		// extra info
		jsonData.putOpt(Strings.get(""), data_.label);
		jsonData.putOpt(Strings.get(""), data_.source);
		return jsonData;
	}

	@Override
	protected DownloadTask2 createTask(long entryId) {
		// Each task gets the shared static client rather than a client of its own.
		return new HttpDownloadTask(entryId, context, db, this, cacheDir,
				httpClient);
	}

	@Override
	protected void fromJson(JSONObject json) {
		assert json != null;
		// extra can still be unset when JSON is first read, so it is created here and the cast
		// below succeeds.
		if (extra == null) {
			extra = new ExtraFields();
		}
		ExtraFields ef = (ExtraFields) extra;
		ef.label = json.optString(Strings.get(""));
		ef.source = json.optString(Strings.get(""));
		super.fromJson(json);
	}
}
