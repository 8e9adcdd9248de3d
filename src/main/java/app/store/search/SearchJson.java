/*
 * Builds a JSON description for each book id. For every uuid it looks up the local book item, the
 * cloud book reference and the download task. It adds up to three nested objects: one for state,
 * serial type and progress; one for purchase time and source; one for download progress and state.
 * toJsonArray maps a list in order. Any Throwable while building is swallowed and the partly
 * filled object is returned.
 */
package app.store.search;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.cloud.books.BookRef;
import app.cloud.books.CloudBookManager;
import app.download.task2.DownloadTask2;
import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.book.model.BookContainerType;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.book.model.PageRange;

public class SearchJson {

    public static JSONArray toJsonArray(List<String> history) {
        JSONArray jsonArray = new JSONArray();
        // A null or empty list gives an empty array; otherwise one object per uuid, in the same
        // order.
        if (history == null || history.isEmpty()) {
            return jsonArray;
        }
        for (String uuid : history) {
            jsonArray.put(toJson(uuid));
        }
        return jsonArray;
    }

    public static JSONObject toJson(String uuid) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Without a book item no state object is added, and the source in the reference object
            // is empty.
            BookItem bookItem = PageRange.getInstance().findBook(uuid);
            JSONObject stateJson = new JSONObject();
            if (bookItem != null) {
                switch (bookItem.getBookContext()) {
                    case UPDATING: {
                        // UPDATING and DOWNLOADING share this test: a pending update with no local
                        // file, or with serial auto-buy on.
                        if (bookItem.isPendingUpdate() && (!bookItem.hasLocalFile() || bookItem.isSerialAutoBuy())) {
                            stateJson.put(Strings.decode(""), Strings.decode(""));
                        } else {
                            stateJson.put(Strings.decode(""), Strings.decode(""));
                        }
                        break;
                    }
                    case DOWNLOADING: {
                        if (bookItem.isPendingUpdate() && (!bookItem.hasLocalFile() || bookItem.isSerialAutoBuy())) {
                            stateJson.put(Strings.decode(""), Strings.decode(""));
                        } else {
                            stateJson.put(Strings.decode(""), Strings.decode(""));
                        }
                        break;
                    }
                    case CLOUD_ONLY: {
                        stateJson.put(Strings.decode(""), Strings.decode(""));
                        break;
                    }
                    default: {
                        stateJson.put(Strings.decode(""), Strings.decode(""));
                        break;
                    }
                }
                // Temporary books get a fixed value instead of their serial type name.
                if (bookItem.isTemporary()) {
                    stateJson.put(Strings.decode(""), Strings.decode(""));
                } else {
                    stateJson.put(Strings.decode(""), bookItem.getSerialType().name());
                }
                stateJson.put(Strings.decode(""), bookItem.getProgress());
                jsonObject.put(Strings.decode(""), stateJson);
            }
            JSONObject refJson = new JSONObject();
            BookRef bookRef = CloudBookManager.getInstance().getBook(uuid);
            if (bookRef != null) {
                // Seconds become milliseconds in long arithmetic, e.g. 1500 becomes 1500000.
                refJson.put(Strings.decode(""), bookRef.getPurchaseTimeInSeconds() * 1000L);
                refJson.put(Strings.decode(""), bookItem == null ? "" : bookItem.getSource());
                jsonObject.put(Strings.decode(""), refJson);
            }
            JSONObject dlJson = new JSONObject();
            // Looked up for every uuid, but used only when neither local-file branch applies.
            DownloadTask2 task = DownloadTaskManager.getInstance().findTaskByKey(uuid);
            // Serial books and EPUB_OPF books with a local file report page count and auto-buy
            // state, and the task is ignored.
            if (bookItem != null && bookItem.getSerialType() == BookSerialType.SERIAL && bookItem.hasLocalFile()) {
                dlJson.put(Strings.decode(""), bookItem.getPageCount());
                String state = bookItem.isSerialAutoBuy() ? Strings.decode("") : Strings.decode("");
                dlJson.put(Strings.decode(""), state);
                jsonObject.put(Strings.decode(""), dlJson);
            } else if (bookItem != null && bookItem.getContainerType() == BookContainerType.EPUB_OPF && bookItem.hasLocalFile()) {
                dlJson.put(Strings.decode(""), bookItem.getPageCount());
                String state = bookItem.isSerialAutoBuy() ? Strings.decode("") : Strings.decode("");
                dlJson.put(Strings.decode(""), state);
                jsonObject.put(Strings.decode(""), dlJson);
            } else {
                // Otherwise a download object is added only when a task exists. Its state is
                // chosen in order: succeeded, failed, queued, then a fallback.
                if (task != null) {
                    dlJson.put(Strings.decode(""), task.getProgress());
                    String state = task.isSucceeded() ? Strings.decode("") : task.isFailed() ? Strings.decode("") : task.isQueued() ? Strings.decode("") : Strings.decode("");
                    dlJson.put(Strings.decode(""), state);
                    jsonObject.put(Strings.decode(""), dlJson);
                }
            }
        } catch (Throwable ignore) {
        }
        return jsonObject;
    }
}
