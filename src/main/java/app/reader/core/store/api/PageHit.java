/*
 * Client for the book store's HTTP API that builds requests, sends them and turns the JSON replies
 * into model objects such as FictionDetail, BookDetail, BookInfo, ChapterInfo, CategoryInfo and
 * TocItem. Each public fetch method collects query arguments as alternating name/value strings,
 * sends them through the overridden execute, and reads a numeric status from the reply. On status
 * 0 it fills ValueHolder.value, and on any other status it returns early with only the status set.
 * The parser for a book, its categories and its chapters is picked either by the numeric range of
 * the id, by BookItem.typeOf, or by which keys the JSON carries. fetchFictionPaged first gets a
 * fiction with its first 2500 chapters, then fetches any further pages of 2500 concurrently and
 * joins them in order.
 */
package app.reader.core.store.api;

import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.ReaderEnv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;
import app.http.Request2;
import app.http.HttpResponse;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.book.model.BookItem;
import app.cloud.books.PrivilegeManager;
import app.reader.core.log.Logger;
import app.api.book.AppConfig;
import app.api.book.BaseApi;

public class PageHit extends BaseApi {
	/**
	 * Keeps no state of its own; the session task and account go to BaseApi, which builds and runs
	 * the requests.
	 */
	public PageHit(SessionTask task, Account2 account) {
		super(task, account);
	}

	/**
	 * Most endpoints here are built on this base; it is read from the AppConfig singleton on every
	 * call rather than cached in this object.
	 */
	protected String getBaseUrl() {
		return AppConfig.getInstance().getBaseUrl();
	}

	// Fetches one page of a fiction's chapter list, starting at the given offset.
	final ValueHolder fetchChapterPage(String fictionId, boolean includeOp, boolean includeCe, int offset,
			int count, boolean includeToken) throws Exception {
		// The argument list is a flat sequence of name/value pairs, so each optional block adds
		// exactly two entries to keep names and values aligned.
		String url = buildPath(fictionId);
		ArrayList<String> args = new ArrayList<String>();
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		if (includeCe) {
			args.add(Strings.decode(""));
			args.add(Strings.decode(""));
		}

		if (includeOp) {
			args.add(Strings.decode(""));
			args.add(Strings.decode(""));
		}

		args.add(Strings.decode(""));
		// The int offset and count are widened to long only for formatting; the server gets them
		// as decimal text.
		args.add(Long.toString(offset));
		args.add(Strings.decode(""));
		args.add(Long.toString(count));
		if (includeToken) {
			args.add(Strings.decode(""));
			args.add(Strings.decode(""));
		}

		ValueHolder result = new ValueHolder();
		HttpResponse response = execute(buildRequest(false, url, args.toArray(new String[0])));
		// A 404 is reported as status 1 without reading the body, so callers see a normal non-zero
		// status rather than a parse exception.
		if (response.readInt() == 404) {
			result.statusCode = 1;
			return result;
		}

		JSONObject json = parseResponse(response, Strings.decode(""));
		// Any non-zero server status is returned at once with value left unset; only status 0 goes
		// on to parse the chapter list.
		result.statusCode = json.getInt(Strings.decode(""));
		if (result.statusCode != 0) {
			return result;
		}

		// parseChapterList picks the chapter parser from the numeric range of fictionId, so the id
		// must be a decimal number or a NumberFormatException escapes.
		result.value = parseChapterList(json.getJSONObject(Strings.decode("")), fictionId);
		return result;
	}

	/**
	 * Gets a fiction with its full chapter list. With getSum set it makes a single request with no
	 * paging arguments. Otherwise it asks for the first page of 2500 chapters and, if the book
	 * reports more, fetches the rest in parallel and appends them in page order. The returned
	 * holder is the first request's, with its chapter array replaced by the merged one.
	 */
	private ValueHolder fetchFictionPaged(final String bk2Id, final boolean getSum, final boolean getCog, final boolean token) throws Exception {
		// Read once before any page task starts, so every request made in this call passes the
		// same value.
		final boolean isVip = PrivilegeManager.getInstance().isVip();
		if (getSum) {
			// Passing -1 for offset, limit and total matches neither paging branch in
			// fetchFictionInfo, so no offset or count arguments are sent.
			return fetchFictionInfo(bk2Id, getSum, getCog, token, -1, -1, -1, isVip);
		}

		// Offset 0, limit -1 and total 2500 take fetchFictionInfo's first paging branch, which
		// sends offset 0 with a count of 2500.
		ValueHolder pageValue = fetchFictionInfo(bk2Id, getSum, getCog, token, 0, -1, 2500, isVip);
		if (pageValue.statusCode != 0) {
			return pageValue;
		}

		FictionDetail fd = (FictionDetail) pageValue.value;
		// The chapter count reported by the first response decides whether more pages are needed;
		// at 2500 or fewer, the first page already holds every chapter.
		if (fd.mFictionInfo.mChapterCount <= 2500) {
			return pageValue;
		}

		// The remaining chapters are fetched concurrently, one task per page of 2500.
		int tc = fd.mFictionInfo.mChapterCount;
		// Filled from the page tasks, hence a concurrent map. Keying by page index lets the merge
		// below restore order no matter when each task finishes.
		final ConcurrentHashMap<Integer, ArrayList<ChapterInfo>> tds = new ConcurrentHashMap<>();
		final ArrayList<ChapterInfo> result = new ArrayList<>();
		// Page 0 is already loaded, so this counts only the extra pages. For 6000 chapters, (6000
		// - 1) / 2500 = 2, so pages 1 and 2 are fetched at offsets 2500 and 5000. For exactly
		// 5000, 4999 / 2500 = 1 extra page.
		int totalPage = (tc - 1) / 2500;
		// The latch count equals the number of tasks started below, and each task counts down
		// exactly once.
		CountDownLatch latch = new CountDownLatch(totalPage);
		for (int i = 1; i <= totalPage; i++) {
			// A per-iteration copy that the anonymous task can capture; the loop variable itself
			// changes.
			int pageIndex = i;
			new SessionTask() {
				@Override
				protected void onSessionTry() throws Exception {
					try {
						// Page offsets are page index times 2500, matching the 2500-chapter first
						// page, so pages neither overlap nor leave gaps.
						ValueHolder pageChapters = fetchChapterPage(bk2Id, getCog, token, pageIndex * 2500, 2500, isVip);
						// Only successful, non-null pages are stored; a failed page leaves its
						// slot empty, and the merge below detects that.
						if (pageChapters.statusCode == 0 && pageChapters.value != null) {
							tds.put(pageIndex, (ArrayList<ChapterInfo>) pageChapters.value);
						}
					} finally {
						// Counting down in finally keeps the latch moving even when the fetch
						// throws; otherwise latch.await below would wait forever.
						latch.countDown();
					}
				}
			}.open();
		}

		// Blocks the calling thread until every page task has finished, whether it succeeded or
		// not.
		latch.await();

		// Pages are joined strictly by index. A missing or empty page makes the whole call return
		// a fresh ValueHolder with nothing set, rather than a chapter list with a hole in it.
		for (int i = 1; i <= totalPage; i++) {
			ArrayList<ChapterInfo> d = tds.get(i);
			if (d == null || d.size() == 0) {
				return new ValueHolder();
			}

			result.addAll(d);
		}

		// The first page's chapters go in front, so the final array runs from chapter 0 through
		// the last page.
		result.addAll(0, Arrays.asList(fd.mChapterInfo));
		fd.mChapterInfo = result.toArray(new ChapterInfo[0]);
		return pageValue;
	}

	/**
	 * Turns a JSON chapter array into ChapterInfo objects and skips any entry that carries either
	 * of two marker keys. A null array gives an empty result. A missing required field (id, title,
	 * price) throws JSONException and aborts the whole array.
	 */
	private static ChapterInfo[] parseChaptersAlt(JSONArray myChapters) throws JSONException {
		ChapterInfo chapterInfo;
		List<ChapterInfo> chapters;
		chapters = new LinkedList<ChapterInfo>();
		if (myChapters != null) {
			for (int i = 0; i < myChapters.length(); ++i) {
				JSONObject myChapter = myChapters.getJSONObject(i);
				if (!myChapter.has(Strings.decode(""))
						&& !myChapter.has(Strings.decode(""))) {
					chapterInfo = new ChapterInfo();
					chapterInfo.mChapterId = myChapter.getString(Strings.decode(""));
					chapterInfo.mTitle = myChapter.getString(Strings.decode(""));
					chapterInfo.mSha1 = JsonHelper.optString(myChapter, Strings.decode(""));
					chapterInfo.mPrice = myChapter.getInt(Strings.decode(""));
					// When no base price is given, it falls back to the chapter's own price.
					chapterInfo.mBasePrice = myChapter.optInt(Strings.decode(""), chapterInfo.mPrice);
					// Resource URLs are joined with newlines, and a separate single URL is
					// appended last. For example, resources ["a", "b"] plus a single "c" give
					// "a\nb\nc", and only a single "c" gives "c".
					StringBuilder chapterUrls = new StringBuilder();
					if (myChapter.has(Strings.decode(""))) {
						JSONArray resources = myChapter.getJSONArray(Strings.decode(""));
						for (int ii = 0; ii < resources.length(); ++ii) {
							if (chapterUrls.length() > 0) {
								chapterUrls.append('\n');
							}
							chapterUrls.append(resources.getString(ii));
						}
					}
					if (myChapter.has(Strings.decode(""))) {
						if (chapterUrls.length() > 0) {
							chapterUrls.append('\n');
						}
						chapterUrls.append(myChapter.getString(Strings.decode("")));
					}
					chapterInfo.mUrl = chapterUrls.toString();
					try {
						// java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d. A bad format, or a
						// missing key (getString throws), falls back to the current time instead
						// of failing the chapter.
						chapterInfo.mUpdatedDate = java.sql.Date.valueOf(myChapter.getString(Strings.decode("")));
					} catch (Exception chapterN) {
						chapterInfo.mUpdatedDate = new Date();
					}
					chapters.add(chapterInfo);
				}
			}
		}
		return (ChapterInfo[]) chapters.toArray(new ChapterInfo[0]);
	}

	/**
	 * Builds a BookInfo from one JSON item. Title and cover URI are required, and most other
	 * fields use defaults when absent.
	 */
	private static BookInfo parseBook(JSONObject item) throws JSONException {
		BookInfo book = new BookInfo();
		String title = item.getString(Strings.decode(""));
		String image = item.optString(Strings.decode(""), "");
		// The stored uuid is not read from the JSON; it is derived from the title, an int field
		// and the image string through PageImage.create.
		book.mBookUuid = PageImage.create(title, item.optInt(Strings.decode(""), 0), image).toString();
		book.mTitle = item.getString(Strings.decode(""));
		String authors = item.optString(Strings.decode(""));
		// An empty or missing author string gives an empty array rather than an array holding one
		// empty string.
		if (TextUtils.isEmpty(authors)) {
			book.mAuthors = new String[0];
		} else {
			book.mAuthors = authors.split(Strings.delimiter(""));
		}
		book.mSummary = item.optString(Strings.decode(""));
		book.mCoverUri = item.getString(Strings.decode(""));
		book.mRights = item.optString(Strings.decode(""));
		book.mDescription = item.optString(Strings.decode(""));
		try {
			// The server value is in seconds and is scaled to milliseconds. A missing key makes
			// optLong return 0, which yields the epoch rather than the current time.
			book.mUpdated = new Date((long) item.optLong(Strings.decode("")) * 1000);
		} catch (Exception e) {
			book.mUpdated = new Date();
		}
		book.mLatest = item.optString(Strings.decode(""));
		book.mLatestId = item.optString(Strings.decode(""));
		book.mChapterCount = item.getInt(Strings.decode(""));
		book.mFinish = item.optBoolean(Strings.decode(""));
		book.mPageLevel = item.optInt(Strings.decode(""));
		book.mPrice = item.optInt(Strings.decode(""), -1);
		book.mTypeId = item.optString(Strings.decode(""), "");
		book.mSpecial = (float) item.optDouble(Strings.decode(""), -1);
		book.mHasAds = item.optInt(Strings.decode(""), 0) != 0;
		// The ad time default depends on the ad flag read just above: 3 when ads are on, -1
		// otherwise. The flag must therefore be set first.
		book.mAdTime = item.optInt(Strings.decode(""), book.mHasAds ? 3 : -1);
		book.mSupportTip = item.optBoolean(Strings.decode(""), false);
		// Two separate int fields map to the VIP flags: free when one equals 1, discount when the
		// other equals 2.
		book.mIsVipFree = item.optInt(Strings.decode(""), 0) == 1;
		book.mIsVipDiscount = item.optInt(Strings.decode(""), 0) == 2;
		book.mEncrypt = item.optInt(Strings.decode(""), 1);
		if (item.has(Strings.decode(""))) {
			JSONArray cats = item.getJSONArray(Strings.decode(""));
			book.mCategories = new CategoryInfo[cats.length()];
			for (int i = 0; i < cats.length(); ++i) {
				JSONObject myCat = cats.getJSONObject(i);
				book.mCategories[i] = new CategoryInfo();
				book.mCategories[i].mCategoryId = myCat.getString(Strings.decode(""));
				book.mCategories[i].mLabel = myCat.getString(Strings.decode(""));
			}

			// Categories are ordered by String.compareTo on their ids, which is lexicographic, so
			// "10" sorts before "9".
			Arrays.sort(book.mCategories, new Comparator<CategoryInfo>() {
				@Override
				public int compare(CategoryInfo o1, CategoryInfo o2) {
					return o1.mCategoryId.compareTo(o2.mCategoryId);
				}
			});
		}

		return book;
	}

	/**
	 * A variant of parseBook for another kind of book. It adds speaker, anonymous trial, listener
	 * and play counts, and it reads the encrypt flag with default 1 but has no type id.
	 */
	private static BookInfo parseBookBrief(JSONObject item) throws JSONException {
		BookInfo book = new BookInfo();
		String title = item.getString(Strings.decode(""));
		String image = item.optString(Strings.decode(""), "");
		book.mBookUuid = PageImage.create(title, item.optInt(Strings.decode(""), 0), image).toString();
		book.mTitle = item.getString(Strings.decode(""));
		String authors = item.optString(Strings.decode(""));
		if (TextUtils.isEmpty(authors)) {
			book.mAuthors = new String[0];
		} else {
			book.mAuthors = authors.split(Strings.delimiter(""));
		}

		book.mSummary = item.optString(Strings.decode(""));
		book.mCoverUri = item.getString(Strings.decode(""));
		book.mRights = item.optString(Strings.decode(""));
		book.mDescription = item.optString(Strings.decode(""));
		book.mEncrypt = item.optInt(Strings.decode(""), 1);
		book.mSpeaker = item.optString(Strings.decode(""), "");
		book.mAnonymousTrial = item.optInt(Strings.decode(""), 0) == 1;
		// The fallback listener count is itself a decoded string, not a number.
		book.mListenerCount = item.optString(Strings.decode(""), Strings.decode(""));
		try {
			book.mUpdated = new Date((long) item.optLong(Strings.decode("")) * 1000);
		} catch (Exception e) {
			book.mUpdated = new Date();
		}

		book.mLatest = item.optString(Strings.decode(""));
		book.mLatestId = item.optString(Strings.decode(""));
		book.mChapterCount = item.getInt(Strings.decode(""));
		book.mFinish = item.optBoolean(Strings.decode(""));
		book.mPageLevel = item.optInt(Strings.decode(""));
		book.mPrice = item.optInt(Strings.decode(""), -1);
		book.mSpecial = (float) item.optDouble(Strings.decode(""), -1);
		book.mHasAds = item.optInt(Strings.decode(""), 0) != 0;
		book.mAdTime = item.optInt(Strings.decode(""), book.mHasAds ? 3 : -1);
		book.mSupportTip = item.optBoolean(Strings.decode(""), false);
		book.mIsVipFree = item.optInt(Strings.decode(""), 0) == 1;
		book.mIsVipDiscount = item.optInt(Strings.decode(""), 0) == 2;
		book.mPlayCount = item.optString(Strings.decode(""), Strings.decode(""));
		if (item.has(Strings.decode(""))) {
			JSONArray cats = item.getJSONArray(Strings.decode(""));
			book.mCategories = new CategoryInfo[cats.length()];
			for (int i = 0; i < cats.length(); ++i) {
				JSONObject myCat = cats.getJSONObject(i);
				book.mCategories[i] = new CategoryInfo();
				book.mCategories[i].mCategoryId = myCat.getString(Strings.decode(""));
				book.mCategories[i].mLabel = myCat.getString(Strings.decode(""));
			}

			Arrays.sort(book.mCategories, new Comparator<CategoryInfo>() {
				@Override
				public int compare(CategoryInfo o1, CategoryInfo o2) {
					return o1.mCategoryId.compareTo(o2.mCategoryId);
				}
			});
		}

		return book;
	}

	/**
	 * Both id and label are required; getString throws JSONException when either is missing, and
	 * that aborts the caller's whole array.
	 */
	private static void fillCategoryItem(CategoryItem item, JSONObject obj) throws JSONException {
		item.mCategoryId = obj.getString(Strings.decode(""));
		item.mLabel = obj.getString(Strings.decode(""));
	}

	/**
	 * Turns each entry into a category. When a nested child object is present, it becomes a
	 * one-element child array, so the tree is never more than two levels deep.
	 */
	private static CategoryInfo[] parseCategoryTree(JSONArray ccc) throws JSONException {
		List<CategoryInfo> result = new LinkedList<>();
		for (int i = 0; i < ccc.length(); ++i) {
			JSONObject parent = ccc.getJSONObject(i);
			CategoryInfo c = new CategoryInfo();
			fillCategoryItem(c, parent);

			if (parent.has(Strings.decode(""))) {
				CategoryInfo s = new CategoryInfo();
				JSONObject child = parent.getJSONObject(Strings.decode(""));
				fillCategoryItem(s, child);


				c.mChildCategoryInfos = new CategoryInfo[]{ s };
			}

			result.add(c);
		}

		return result.toArray(new CategoryInfo[0]);
	}

	/**
	 * Builds the same two-level, single-child tree as parseCategoryTree. parseFictionDetail and
	 * fetchFictionInfo choose among these category parsers by book kind.
	 */
	private static CategoryInfo[] parseCategoryTreeAlt(JSONArray ccc) throws JSONException {
		List<CategoryInfo> result = new LinkedList<>();
		for (int i = 0; i < ccc.length(); ++i) {
			JSONObject parent = ccc.getJSONObject(i);
			CategoryInfo c = new CategoryInfo();
			fillCategoryItem(c, parent);

			if (parent.has(Strings.decode(""))) {
				CategoryInfo s = new CategoryInfo();
				JSONObject child = parent.getJSONObject(Strings.decode(""));
				fillCategoryItem(s, child);


				c.mChildCategoryInfos = new CategoryInfo[]{ s };
			}

			result.add(c);
		}

		return result.toArray(new CategoryInfo[0]);
	}

	/**
	 * The same two-level shape as parseCategoryTree but made of CategoryGroup objects; the
	 * book-detail parsers use it.
	 */
	private static CategoryGroup[] parseCategoryGroups(JSONArray ccc) throws JSONException {
		List<CategoryGroup> result = new LinkedList<>();
		for (int i = 0; i < ccc.length(); ++i) {
			JSONObject parent = ccc.getJSONObject(i);
			CategoryGroup c = new CategoryGroup();
			fillCategoryItem(c, parent);

			if (parent.has(Strings.decode(""))) {
				CategoryGroup s = new CategoryGroup();
				JSONObject child = parent.getJSONObject(Strings.decode(""));
				fillCategoryItem(s, child);


				c.mChildCategoryInfos = new CategoryGroup[]{ s };
			}

			result.add(c);
		}

		return result.toArray(new CategoryGroup[0]);
	}

	/**
	 * Another copy of the one-child category tree builder, chosen for the kind of fiction that
	 * falls to the last branch in parseFictionDetail.
	 */
	private static CategoryInfo[] parseCategories(JSONArray ccc) throws JSONException {
		List<CategoryInfo> result = new LinkedList<>();
		for (int i = 0; i < ccc.length(); ++i) {
			JSONObject parent = ccc.getJSONObject(i);
			CategoryInfo c = new CategoryInfo();
			fillCategoryItem(c, parent);

			if (parent.has(Strings.decode(""))) {
				CategoryInfo s = new CategoryInfo();
				JSONObject child = parent.getJSONObject(Strings.decode(""));
				fillCategoryItem(s, child);


				c.mChildCategoryInfos = new CategoryInfo[]{ s };
			}

			result.add(c);
		}

		return result.toArray(new CategoryInfo[0]);
	}

	/**
	 * Parses each element with parseBook. An element that fails is printed and skipped, so one bad
	 * entry shortens the result instead of failing the request.
	 */
	private BookInfo[] parseBookArray(JSONArray array) throws Exception {
		List<BookInfo> books = new LinkedList<BookInfo>();
		for (int i = 0; i < array.length(); ++i) {
			try {
				BookInfo book = parseBook(array.getJSONObject(i));
				if (book != null) {
					books.add(book);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return books.toArray(new BookInfo[0]);
	}

	/**
	 * Same skip-on-failure loop as parseBookArray, but each element goes through parseFiction.
	 */
	private BookInfo[] parseBooks(JSONArray array) throws Exception {
		List<BookInfo> books = new LinkedList<BookInfo>();
		for (int i = 0; i < array.length(); ++i) {
			try {
				BookInfo book = parseFiction(array.getJSONObject(i));
				if (book != null) {
					books.add(book);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return books.toArray(new BookInfo[0]);
	}

	/**
	 * Routes by numeric id. Below 10000000 uses parseChapters, 50000000 and above uses
	 * parseChapterArray, and everything between uses parseChaptersAlt. For example, "12345678"
	 * goes to parseChaptersAlt. With no chapter list key in the response, the result is an empty
	 * list.
	 */
	private ArrayList<ChapterInfo> parseChapterList(JSONObject response, String id) throws JSONException {
		boolean oldChapterId = Long.parseLong(id) < 10000000;
		boolean isJpChapter = Long.parseLong(id) >= 50000000;
		ArrayList<ChapterInfo> result = new ArrayList<>();
		if (response.has(Strings.decode(""))) {
			JSONArray list = response.getJSONArray(Strings.decode(""));
			if (oldChapterId) {
				result.addAll(Arrays.asList(parseChapters(list)));
			} else if (isJpChapter) {
				result.addAll(Arrays.asList(parseChapterArray(list)));
			} else {
				result.addAll(Arrays.asList(parseChaptersAlt(list)));
			}
		}

		return result;
	}

	/**
	 * Parses chapters for the highest id range. Beyond the common fields it reads update time and
	 * duration (both default -1), outer id, size and a free flag. Unlike the other chapter parsers
	 * it sets no date.
	 */
	private static ChapterInfo[] parseChapterArray(JSONArray myChapters) throws JSONException {
		ChapterInfo chapterInfo;
		List<ChapterInfo> chapters;
		chapters = new LinkedList<ChapterInfo>();
		if (myChapters != null) {
			for (int i = 0; i < myChapters.length(); ++i) {
				JSONObject myChapter = myChapters.getJSONObject(i);
				if (!myChapter.has(Strings.decode(""))
						&& !myChapter.has(Strings.decode(""))) {
					chapterInfo = new ChapterInfo();
					chapterInfo.mChapterId = myChapter.getString(Strings.decode(""));
					chapterInfo.mTitle = myChapter.getString(Strings.decode(""));
					chapterInfo.mSha1 = JsonHelper.optString(myChapter, Strings.decode(""));
					chapterInfo.mPrice = myChapter.getInt(Strings.decode(""));
					chapterInfo.mChapterUpdateTime = myChapter.optLong(Strings.decode(""), -1);
					chapterInfo.mDuration = myChapter.optLong(Strings.decode(""), -1);
					chapterInfo.mOuterId = myChapter.optString(Strings.decode(""), "");
					chapterInfo.mSize = myChapter.optInt(Strings.decode(""), 0);
					chapterInfo.mBasePrice = myChapter.optInt(Strings.decode(""), chapterInfo.mPrice);
					chapterInfo.mFree = myChapter.optBoolean(Strings.decode(""), false);
					StringBuilder chapterUrls = new StringBuilder();
					if (myChapter.has(Strings.decode(""))) {
						JSONArray resources = myChapter.getJSONArray(Strings.decode(""));
						for (int ii = 0; ii < resources.length(); ++ii) {
							if (chapterUrls.length() > 0) {
								chapterUrls.append('\n');
							}
							chapterUrls.append(resources.getString(ii));
						}
					}
					if (myChapter.has(Strings.decode(""))) {
						if (chapterUrls.length() > 0) {
							chapterUrls.append('\n');
						}
						chapterUrls.append(myChapter.getString(Strings.decode("")));
					}
					chapterInfo.mUrl = chapterUrls.toString();
					chapters.add(chapterInfo);
				}
			}
		}
		return (ChapterInfo[]) chapters.toArray(new ChapterInfo[0]);
	}

	/**
	 * Parses chapters for the lowest id range. It is like parseChaptersAlt but also requires a
	 * word count, read with getLong, so an entry without it throws and ends the parse.
	 */
	private static ChapterInfo[] parseChapters(JSONArray myChapters) throws JSONException {
		ChapterInfo chapterInfo;
		List<ChapterInfo> chapters;
		chapters = new LinkedList<ChapterInfo>();
		if (myChapters != null) {
			for (int i = 0; i < myChapters.length(); ++i) {
				JSONObject myChapter = myChapters.getJSONObject(i);
				if (!myChapter.has(Strings.decode(""))
						&& !myChapter.has(Strings.decode(""))) {
					chapterInfo = new ChapterInfo();
					chapterInfo.mChapterId = myChapter.getString(Strings.decode(""));
					chapterInfo.mTitle = myChapter.getString(Strings.decode(""));
					chapterInfo.mSha1 = JsonHelper.optString(myChapter, Strings.decode(""));
					chapterInfo.mPrice = myChapter.getInt(Strings.decode(""));
					chapterInfo.mBasePrice = myChapter.optInt(Strings.decode(""), chapterInfo.mPrice);
					StringBuilder chapterUrls = new StringBuilder();
					if (myChapter.has(Strings.decode(""))) {
						JSONArray resources = myChapter.getJSONArray(Strings.decode(""));
						for (int ii = 0; ii < resources.length(); ++ii) {
							if (chapterUrls.length() > 0) {
								chapterUrls.append('\n');
							}
							chapterUrls.append(resources.getString(ii));
						}
					}
					if (myChapter.has(Strings.decode(""))) {
						if (chapterUrls.length() > 0) {
							chapterUrls.append('\n');
						}
						chapterUrls.append(myChapter.getString(Strings.decode("")));
					}
					chapterInfo.mUrl = chapterUrls.toString();
					try {
						chapterInfo.mUpdatedDate = java.sql.Date.valueOf(myChapter.getString(Strings.decode("")));
					} catch (Exception chapterN) {
						chapterInfo.mUpdatedDate = new Date();
					}
					chapterInfo.mWordCount = myChapter.getLong(Strings.decode(""));
					chapters.add(chapterInfo);
				}
			}
		}
		return chapters.toArray(new ChapterInfo[0]);
	}

	/**
	 * Splits the string on a separator and parses each piece as an int. Any failure, such as a
	 * piece that is not a number or a null input, is swallowed and gives an empty array, never a
	 * partly filled one.
	 */
	private static int[] parseIntList(String str) {
		try {
			String[] seg = str.split(Strings.decode(""));
			int[] result = new int[seg.length];
			for (int n = 0; n < result.length; ++n) {
				result[n] = Integer.parseInt(seg[n]);
			}

			return result;
		} catch (Throwable e) {
		}

		return new int[0];
	}

	/**
	 * Builds a BookInfo for the general fiction kind. It adds word count, on-sale flag, channel
	 * ids, author ids and click statistics to the common fields.
	 */
	private static BookInfo parseFiction(JSONObject item) throws JSONException {
		BookInfo book = new BookInfo();
		String title = item.getString(Strings.decode(""));
		String image = item.optString(Strings.decode(""), "");
		book.mBookUuid = PageImage.create(title, item.optInt(Strings.decode(""), 0), image).toString();
		book.mTitle = item.getString(Strings.decode(""));
		String authors = item.optString(Strings.decode(""));
		if (TextUtils.isEmpty(authors)) {
			book.mAuthors = new String[0];
		} else {
			book.mAuthors = authors.split(Strings.delimiter(""));
		}
		book.mSummary = item.optString(Strings.decode(""));
		book.mCoverUri = item.getString(Strings.decode(""));
		book.mRights = item.optString(Strings.decode(""));
		book.mDescription = item.optString(Strings.decode(""));
		try {
			book.mUpdated = new Date((long) item.optLong(Strings.decode("")) * 1000);
		} catch (Exception e) {
			book.mUpdated = new Date();
		}
		book.mLatest = item.optString(Strings.decode(""));
		book.mLatestId = item.optString(Strings.decode(""));
		book.mChapterCount = item.getInt(Strings.decode(""));
		book.mWordCount = item.optLong(Strings.decode(""));
		book.mFinish = item.optBoolean(Strings.decode(""));
		book.mOnSale = item.optBoolean(Strings.decode(""));
		book.mPageLevel = item.optInt(Strings.decode(""));
		book.mPrice = item.optInt(Strings.decode(""), -1);
		book.mSpecial = (float) item.optDouble(Strings.decode(""), -1);
		book.mHasAds = item.optInt(Strings.decode(""), 0) != 0;
		book.mAdTime = item.optInt(Strings.decode(""), book.mHasAds ? 3 : -1);
		book.mSupportTip = item.optBoolean(Strings.decode(""), false);
		book.mIsVipFree = item.optInt(Strings.decode(""), 0) == 1;
		book.mIsVipDiscount = item.optInt(Strings.decode(""), 0) == 2;

		// The channel array is filled only when the key holds an array; otherwise mChannel keeps
		// whatever BookInfo gives it by default.
		if (item.has(Strings.decode(""))) {
			JSONArray channels = item.optJSONArray(Strings.decode(""));
			if (channels != null) {
				int len = channels.length();
				book.mChannel = new int[len];
				for (int n = 0; n < len; ++n) {
					book.mChannel[n] = channels.getInt(n);
				}
			}
		}

		if (item.has(Strings.decode(""))) {
			JSONArray authorIds = item.optJSONArray(Strings.decode(""));
			if (authorIds != null) {
				LinkedList<String> ids = new LinkedList<>();
				for (int i = 0; i < authorIds.length(); ++i) {
					ids.add(authorIds.getString(i));
				}

				book.mAuthorIds = ids.toArray(new String[0]);
			}
		}

		// For books with ads the price is forced to 0 after being read, so any price sent for them
		// is overridden.
		if (book.mHasAds) {
			book.mPrice = 0;
		}

		// The click count comes from one of two sources, depending on which key is present; the
		// rise count is read only when the first one is.
		if (item.has(Strings.decode(""))) {
			book.mClick = item.optInt(Strings.decode(""), 0);
			book.mRiseCount = item.optInt(Strings.decode(""), 0);
		} else {
			book.mClick = item.optInt(Strings.decode(""), 0);
		}

		if (item.has(Strings.decode(""))) {
			JSONArray cats = item.getJSONArray(Strings.decode(""));
			book.mCategories = new CategoryInfo[cats.length()];
			for (int i = 0; i < cats.length(); ++i) {
				JSONObject myCat = cats.getJSONObject(i);
				book.mCategories[i] = new CategoryInfo();
				book.mCategories[i].mCategoryId = myCat.getString(Strings.decode(""));
				book.mCategories[i].mLabel = myCat.getString(Strings.decode(""));
			}

			Arrays.sort(book.mCategories, new Comparator<CategoryInfo>() {
				@Override
				public int compare(CategoryInfo o1, CategoryInfo o2) {
					return o1.mCategoryId.compareTo(o2.mCategoryId);
				}
			});
		}
		return book;
	}

	/**
	 * Reads an author record and its list of [role, name] pairs. Names whose role matches a given
	 * value are kept first; if none match, every two-element pair's name is used instead. The
	 * author pair array is expected to be present.
	 */
	private Book parseAuthorInfo(JSONObject item) throws JSONException {
		Book book = new Book();
		book.mBookUuid = item.optString(Strings.decode(""), "");
		book.mTitle = item.optString(Strings.decode(""), "");
		book.mCoverUri = item.optString(Strings.decode(""), "");
		book.mSummary = item.optString(Strings.decode(""), "");
		book.mIntro = item.optString(Strings.decode(""), "");
		JSONArray authors = item.optJSONArray(Strings.decode(""));
		List<String> temp = new ArrayList<>();
		for (int i = 0; i < authors.length(); i++) {
			JSONArray pair = authors.getJSONArray(i);
			if (pair.length() == 2 && pair.getString(0).equals(Strings.delimiter(""))) {
				temp.add(pair.getString(1));
			}
		}
		if (temp.size() == 0) {
			for (int i = 0; i < authors.length(); i++) {
				JSONArray pair = authors.getJSONArray(i);
				if (pair.length() == 2) {
					temp.add(pair.getString(1));
				}
			}
		}
		book.mAuthors = temp.toArray(new String[0]);
		return book;
	}

	/**
	 * Returns an empty array at once for an empty input. Otherwise each entry goes to the
	 * DiscountInfo constructor, and entries it rejects are printed and dropped.
	 */
	private DiscountInfo[] parseDiscounts(JSONArray sds) throws Exception {
		if (sds.length() <= 0) {
			return new DiscountInfo[0];
		}

		List<DiscountInfo> result = new LinkedList<>();
		for (int i = 0; i < sds.length(); ++i) {
			try {
				DiscountInfo driblet = new DiscountInfo(sds.getJSONObject(i));
				result.add(driblet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result.toArray(new DiscountInfo[0]);
	}

	/**
	 * Chooses the item type from the first of several keys found in the JSON, in a fixed order, so
	 * an object carrying more than one of them is parsed by the earliest branch. Any exception is
	 * printed and gives null, so callers must expect null for both unknown and broken items.
	 */
	private Item parseItem(JSONObject item) throws Exception {
		Item ret = null;
		try {
			if (item.has(Strings.decode(""))) {
				BookBrief brief = new BookBrief();
				brief.mTitle = item.getString(Strings.decode(""));
				// The uuid here is read as a long and turned into text, so a non-numeric value
				// throws and the item becomes null.
				brief.mBookUuid = String.valueOf(item.getLong(Strings.decode("")));
				brief.mSummary = JsonHelper.optString(item, Strings.decode(""));
				brief.mCoverUri = item.getString(Strings.decode(""));
				JSONArray authors = item.optJSONArray(Strings.decode(""));
				List<String> temp = new LinkedList<>();
				if (authors != null) {
					for (int i = 0; i < authors.length(); ++i) {
						// Each author entry is a pair whose second element is the name.
						temp.add(authors.getJSONArray(i).getString(1));
					}
				}

				brief.mAuthors = temp.toArray(new String[0]);

				ret = brief;
			} else if (item.has(Strings.decode(""))) {
				ret = parseBookSummary(item);
			} else if (item.has(Strings.decode(""))) {
				ret = parseFiction(item);
			} else if (item.has(Strings.decode(""))) {
				ret = parseBook(item);
			} else if (item.has(Strings.decode(""))) {
				ret = parseBookBrief(item);
			} else if (item.has(Strings.decode(""))) {
				BookList list = new BookList();
				list.mListId = item.getString(Strings.decode(""));
				list.mLabel = item.getString(Strings.decode(""));
				list.mDescription = item.getString(Strings.decode(""));
				try {
					// Uses the same yyyy-mm-dd parsing as the chapter dates and falls back to the
					// current time on any failure.
					list.mUpdatedDate = java.sql.Date.valueOf(item.getString(Strings.decode("")));
				} catch (Exception e) {
					list.mUpdatedDate = new Date();
				}
				list.mCoverUri = item.optString(Strings.decode(""));
				list.mWeight = item.optInt(Strings.decode(""));
				list.mBookCount = item.optInt(Strings.decode(""));
				list.mBannerUri = item.optString(Strings.decode(""));
				ret = list;
			} else if (item.has(Strings.decode(""))) {
				CategoryGroup c = new CategoryGroup();
				c.mCategoryId = item.getString(Strings.decode(""));
				c.mLabel = item.getString(Strings.decode(""));
				c.mDescription = item.getString(Strings.decode(""));
				c.mCoverUri = item.getString(Strings.decode(""));
				c.mBookTitles = item.getString(Strings.decode(""));
				c.mBookCount = item.getInt(Strings.decode(""));
				c.mImage = item.getString(Strings.decode(""));
				ret = c;
			} else {
				// When no known key is present, the shared logger is switched off and null is
				// returned.
				Logger.getInstance().setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Only BookBrief items are kept. Any other Item type fails the cast, and like null or broken
	 * entries it is skipped through the per-entry catch.
	 */
	private BookBrief[] parseRelatedBooks(JSONArray relatedList) throws Exception {
		LinkedList<BookBrief> result = new LinkedList<>();
		for (int i = 0; i < relatedList.length(); ++i) {
			try {
				JSONObject r = relatedList.getJSONObject(i);
				Item item = parseItem(r);
				if (item != null) {
					result.add((BookBrief)item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result.toArray(new BookBrief[0]);
	}

	private static BookDetail parseBookWithRelated(JSONObject obj) throws JSONException {
		JSONObject book = obj.getJSONObject(Strings.decode(""));
		JSONArray relateList = obj.optJSONArray(Strings.decode(""));
		if (relateList == null) {
			relateList = new JSONArray();
		}

		BookDetail v = new BookDetail();
		v.mBookInfo = parseBookSummary(book);
		v.mRelatedBookInfoes = parseBriefList(relateList);
		v.mSummary = book.optString(Strings.decode(""));
		v.mCopyright = book.optString(Strings.decode(""));
		int cpId = book.optInt(Strings.decode(""), -1);
		v.mCopyrightId = cpId == -1 ? "" : String.valueOf(cpId);
		v.mUpdatedDate = book.getString(Strings.decode(""));
		v.mEpubUri = book.getString(Strings.decode(""));
		v.mEpubSize = book.getLong(Strings.decode(""));
		v.mEpubMd5 = book.optString(Strings.decode(""));
		v.mTrialUri = book.getString(Strings.decode(""));
		v.mTrialMd5 = book.optString(Strings.decode(""));
		v.mOpfUri = book.optString(Strings.decode(""));
		v.mOpfMD5 = JsonHelper.optString(book, Strings.decode(""));
		v.mSize = book.optLong(Strings.decode(""));
		v.mSizeLowQuality = book.optLong(Strings.decode(""));
		v.mRevision = book.getString(Strings.decode(""));
		// Free reading is allowed unless the field is present and set to something other than 1.
		int allow = book.optInt(Strings.decode(""), 1);
		v.mAllowFreeRead = allow == 1;
		if (book.has(Strings.decode(""))) {
			v.mFeatures = parseIntList(book.getString(Strings.decode("")));
		}

		if (book.has(Strings.decode(""))) {
			v.mCategories = parseCategoryGroups(book.getJSONArray(Strings.decode("")));
		}

		if (book.has(Strings.decode(""))) {
			String translators = JsonHelper.optString(book, Strings.decode(""));
			if (!TextUtils.isEmpty(translators)) {
				v.mTranslators = translators.split(Strings.delimiter(""));
			}
		}

		if (book.has(Strings.decode(""))) {
			String illustrators = JsonHelper.optString(book, Strings.decode(""));
			if (!TextUtils.isEmpty(illustrators)) {
				v.mIllustrators = illustrators.split(Strings.delimiter(""));
			}
		}

		if (book.has(Strings.decode(""))) {
			v.mToc = parseToc(book.getString(Strings.decode("")));
		}

		if (book.has(Strings.decode(""))) {
			String tags = JsonHelper.optString(book, Strings.decode(""));
			if (!TextUtils.isEmpty(tags)) {
				v.mTags = tags.split(Strings.delimiter(""));
			}
		}

		if (book.has(Strings.decode(""))) {
			String districts = JsonHelper.optString(book, Strings.decode(""));
			if (!TextUtils.isEmpty(districts)) {
				v.mDistricts = districts.split(Strings.delimiter(""));
			}
		}

		v.mWordCount = book.optLong(Strings.decode(""));
		v.mIdentifier = book.optString(Strings.decode(""));
		v.mIssued = book.optString(Strings.decode(""));
		v.mSid = book.getString(Strings.decode(""));
		v.mAfs = book.getString(Strings.decode(""));
		v.mMinKernelVersion = book.optString(Strings.decode(""));
		v.mHasAds = book.optInt(Strings.decode(""), 0) != 0;
		// Ad duration and ad time default to 1 and 3 when ads are on, and to -1 when they are off.
		v.mAdDuration = book.optInt(Strings.decode(""), v.mHasAds ? 1 : -1);
		v.mAdTime = book.optInt(Strings.decode(""), v.mHasAds ? 3 : -1);
		v.mQuality = book.getInt(Strings.decode(""));
		return v;
	}

	/**
	 * Decides the book kind from which of two marker keys the response has, checking the first one
	 * first. The kind then picks the matching book, category and chapter parsers, so all three
	 * always agree for one response.
	 */
	public static FictionDetail parseFictionDetail(JSONObject response) throws JSONException {
		boolean oldBook;
		boolean newBook;

		oldBook = response.has(Strings.decode(""));

		newBook = response.has(Strings.decode(""));

		FictionDetail result = new FictionDetail();
		result.mFictionInfo =
				oldBook ? parseBook(response) :
				newBook ? parseBookBrief(response) :
						parseFiction(response);

		result.mSummary = response.optString(Strings.decode(""));
		result.mRights = response.optString(Strings.decode(""));
		result.mOuterId = response.optString(Strings.decode(""));
		result.mRightId = response.optString(Strings.decode(""));
		int allowFree = response.optInt(Strings.decode(""), 1);
		result.mAllowFreeRead = allowFree == 1;
		// The owner is set only when its key is present; otherwise mOwner keeps its default value
		// from FictionDetail.
		if (response.has(Strings.decode(""))) {
			result.mOwner = response.optInt(Strings.decode(""), -1);
		}

		if (response.has(Strings.decode(""))) {
			result.mCategories = oldBook ? parseCategoryTree(response.getJSONArray(Strings.decode(""))) :
					newBook ? parseCategoryTreeAlt(response.getJSONArray(Strings.decode(""))) :
							parseCategories(response.getJSONArray(Strings.decode("")));
		}

		if (response.has(Strings.decode(""))) {
			result.mChapterInfo = oldBook ? parseChaptersAlt(response.getJSONArray(Strings.decode(""))):
					newBook ? parseChapterArray(response.getJSONArray(Strings.decode(""))):
						parseChapters(response.getJSONArray(Strings.decode("")));
		}

		// An auth device list is attached only when the key holds an array; an empty array gives
		// an empty list, not null.
		JSONArray autn = response.optJSONArray(Strings.decode(""));
		if (autn != null) {
			List<Integer> temp = new LinkedList<Integer>();
			for (int n = 0; n < autn.length(); ++n) {
				temp.add(autn.getInt(n));
			}

			result.mAuthDeviceList = temp;
		}

		return result;
	}

	// Builds a three-level table of contents from prefixed entries.
	private static TocItem[] parseToc(String toc) throws JSONException {
		// Each entry's prefix decides its level, and the text after the prefix (2, 3 or 4
		// characters) is the title. Preview entries attach to the latest item of their level.
		// Children collect in levels1 and levels2 and are given to their parent when the next
		// sibling parent starts or the input ends, so a child must come after its parent.
		String[] items = toc.split(Strings.delimiter(""));
		List<TocItem> result = new LinkedList<>();
		List<TocItem> levels1 = new LinkedList<>();
		List<TocItem> levels2 = new LinkedList<>();
		TocItem level0 = null, level1 = null, level2 = null;
		for (int i = 0; i < items.length; ++i) {
			if (items[i].startsWith(Strings.decode(""))) {
				// The pending level-2 children belong to the previous level-1 heading, so they are
				// attached before the list is cleared for the new one.
				if (levels1.size() > 0 && level1 != null) {
					level1.mChildToc = levels1.toArray(new TocItem[0]);
				}

				levels1.clear();
				level1 = new TocItem();
				level1.mTitle = items[i].substring(2);
				result.add(level1);
			}

			if (items[i].startsWith(Strings.decode(""))) {
				// A preview needs a heading of its level before it; without one, level1 is null
				// when assertions are off.
				assert (level1 != null);
				level1.mPreview = items[i].substring(3);
			}

			if (items[i].startsWith(Strings.decode(""))) {
				if (levels2.size() > 0 && level2 != null) {
					level2.mChildToc = levels2.toArray(new TocItem[0]);
				}

				levels2.clear();
				level2 = new TocItem();
				level2.mTitle = items[i].substring(3);
				levels1.add(level2);
			}

			if (items[i].startsWith(Strings.decode(""))) {
				assert (level2 != null);
				level2.mPreview = items[i].substring(4);
			}

			if (items[i].startsWith(Strings.decode(""))) {
				level0 = new TocItem();
				level0.mTitle = items[i].substring(4);
				levels2.add(level0);
			}

			if (items[i].startsWith(Strings.decode(""))) {
				assert (level0 != null);
				level0.mPreview = items[i].substring(5);
			}
		}

		// Flushes the children still pending for the last headings, which no later sibling heading
		// triggered.
		if (levels2.size() > 0 && level2 != null) {
			level2.mChildToc = levels2.toArray(new TocItem[0]);
		}

		if (levels1.size() > 0 && level1 != null) {
			level1.mChildToc = levels1.toArray(new TocItem[0]);
		}

		return result.toArray(new TocItem[0]);
	}

	/**
	 * Each parsed item is cast to BookInfo2. Items of other types, nulls and broken entries are
	 * dropped through the null check and the per-entry catch.
	 */
	private BookInfo2[] parseBookSummaries(JSONArray b2s) throws Exception {
		List<BookInfo2> result = new LinkedList<>();
		for (int i = 0; i < b2s.length(); ++i) {
			try {
				Item item = parseItem(b2s.getJSONObject(i));
					if (item != null) {
						result.add((BookInfo2)item);
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result.toArray(new BookInfo2[0]);
	}

	/**
	 * Parses the book summary shared by the detail, revision and item paths. Uuid and title are
	 * required.
	 */
	private static BookInfo2 parseBookSummary(JSONObject book) throws JSONException {
		BookInfo2 v = new BookInfo2();

		v.mBookUuid = book.getString(Strings.decode(""));
		v.mTitle = book.getString(Strings.decode(""));

		String aut = book.optString(Strings.decode(""));
		if (TextUtils.isEmpty(aut)) {
			v.mAuthors = new String[0];
		} else {
			v.mAuthors = aut.split(Strings.delimiter(""));
		}

		String edi = book.optString(Strings.decode(""));
		if (TextUtils.isEmpty(edi)) {
			v.mEditors = new String[0];
		} else {
			v.mEditors = edi.split(Strings.delimiter(""));
		}

		v.mDescription = book.optString(Strings.decode(""));
		// Prices arrive as decimal amounts and are kept as rounded hundredths: 1.99 becomes 199. A
		// missing price gives NaN from optDouble, which Math.round turns into 0.
		v.mPrice = (int)Math.round(book.optDouble(Strings.decode("")) * 100);
		// The new price falls back to the regular price field when absent, so both are equal in
		// that case.
		v.mNewPrice = (int)Math.round(book.optDouble(Strings.decode(""), book.optDouble(Strings.decode(""))) * 100);
		v.mCoverUri = book.optString(Strings.decode(""));
		v.mWeight = book.optInt(Strings.decode(""), 0);
		v.mHasChangeLog = book.optBoolean(Strings.decode(""));
		v.mAverageScore = (float)book.optDouble(Strings.decode(""), 0);
		v.mScoreCount = book.optInt(Strings.decode(""));
		v.mCommentCount = book.optInt(Strings.decode(""));
		// Seconds become milliseconds; 0 when absent.
		v.mLimitedTime = book.optLong(Strings.decode(""), 0) * 1000;
		v.mRevision = JsonHelper.optString(book, Strings.decode(""), "");
		v.mSupportTip = book.optBoolean(Strings.decode(""), false);
		v.mIsVipFree = book.optInt(Strings.decode(""), 0) == 1;
		if (book.has(Strings.decode(""))) {
			JSONArray authorIds = book.optJSONArray(Strings.decode(""));
			if (authorIds != null) {
				LinkedList<String> temp = new LinkedList<>();
				for (int i = 0; i < authorIds.length(); ++i) {
					temp.add(authorIds.getString(i));
				}

				v.mAuthorIds = temp.toArray(new String[0]);
			}
		}

		String expandInfo = book.optString(Strings.decode(""));
		if (!TextUtils.isEmpty(expandInfo)) {
			v.mExpandInfo = expandInfo.replace(Strings.decode(""), Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			// The expiry is read as a double of seconds, scaled and then truncated to whole
			// milliseconds.
			v.mExpirationDate = new Date((long)(book.getDouble(Strings.decode("")) * 1000));
		}

		if (book.has(Strings.decode(""))) {
			String platts = book.getString(Strings.decode(""));
			// The Android flag becomes true if any piece of the platform list matches a given
			// value, ignoring case. It is set only when the platform key exists, so otherwise it
			// keeps BookInfo2's default.
			String[] plias = platts.split(Strings.delimiter(""));
			boolean hads = false;
			for (String s : plias) {
				if (s.equalsIgnoreCase(Strings.decode(""))) {
					hads = true;
					break;
				}
			}

			v.mAndroidPlatformValid = hads;
		}

		return v;
	}

	/**
	 * Builds a BookDetail directly from a book object, with no related books. Revision, sid, afs
	 * and quality are required. Most other fields are copied only when their key exists, so absent
	 * ones keep BookDetail's defaults.
	 */
	public static BookDetail parseBookDetail(JSONObject book) throws JSONException {
		BookDetail v = new BookDetail();
		v.mBookInfo = parseBookSummary(book);
		v.mRelatedBookInfoes = new BookBrief[0];
		v.mSummary = book.optString(Strings.decode(""));
		v.mRevision = book.optString(Strings.decode(""));
		v.mUpdatedDate = book.optString(Strings.decode(""));
		v.mEpubUri = book.optString(Strings.decode(""));
		v.mEpubSize = book.optInt(Strings.decode(""));
		v.mEpubMd5 = book.optString(Strings.decode(""));
		v.mSize = book.optLong(Strings.decode(""));
		v.mSizeLowQuality = book.optLong(Strings.decode(""));
		// This getString runs after the earlier optString and decides the final revision, and it
		// throws when the key is missing.
		v.mRevision = book.getString(Strings.decode(""));
		v.mSid = book.getString(Strings.decode(""));
		v.mAfs = book.getString(Strings.decode(""));
		v.mHasAds = book.optInt(Strings.decode(""), 0) != 0;
		v.mAdDuration = book.optInt(Strings.decode(""), v.mHasAds ? 1 : -1);
		v.mAdTime = book.optInt(Strings.decode(""), v.mHasAds ? 3 : -1);
		v.mQuality = book.getInt(Strings.decode(""));
		if (book.has(Strings.decode(""))) {
			v.mFeatures = parseIntList(book.getString(Strings.decode("")));
		}

		if (book.has(Strings.decode(""))) {
			v.mCategories = parseCategoryGroups(book.getJSONArray(Strings.decode("")));
		}

		if (book.has(Strings.decode(""))) {
			v.mTrialUri = book.getString(Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			v.mTrialMd5 = book.optString(Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			v.mOpfUri = book.getString(Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			v.mOpfMD5 = book.optString(Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			v.mToc = parseToc(book.getString(Strings.decode("")));
		}

		if (book.has(Strings.decode(""))) {
			v.mWordCount = book.optLong(Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			v.mIdentifier = book.optString(Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			v.mIssued = book.optString(Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			v.mMinKernelVersion = book.optString(Strings.decode(""));
		}

		if (book.has(Strings.decode(""))) {
			String translators = JsonHelper.optString(book, Strings.decode(""));
			if (!TextUtils.isEmpty(translators)) {
				v.mTranslators = translators.split(Strings.delimiter(""));
			}
		}

		if (book.has(Strings.decode(""))) {
			String illustrators = JsonHelper.optString(book, Strings.decode(""));
			if (!TextUtils.isEmpty(illustrators)) {
				v.mIllustrators = illustrators.split(Strings.delimiter(""));
			}
		}

		if (book.has(Strings.decode(""))) {
			String tags = JsonHelper.optString(book, Strings.decode(""));
			if (!TextUtils.isEmpty(tags)) {
				v.mTags = tags.split(Strings.delimiter(""));
			}
		}

		if (book.has(Strings.decode(""))) {
			String districts = JsonHelper.optString(book, Strings.decode(""));
			if (!TextUtils.isEmpty(districts)) {
				v.mDistricts = districts.split(Strings.delimiter(""));
			}
		}

		return v;
	}

	/**
	 * Parses each entry with parseBookBrief, skipping entries that throw.
	 */
	private BookInfo[] parseBookList(JSONArray bookDetails) throws Exception {
		List<BookInfo> result = new LinkedList<BookInfo>();
		for (int n = 0; n < bookDetails.length(); ++n) {
			try {
				BookInfo book = parseBookBrief(bookDetails.getJSONObject(n));
				if (book != null) {
					result.add(book);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result.toArray(new BookInfo[0]);
	}

	/**
	 * Each brief needs uuid, cover, title and summary; an entry missing any of them is printed and
	 * left out.
	 */
	private static BookBrief[] parseBriefList(JSONArray briefList) throws JSONException {
		LinkedList<BookBrief> result = new LinkedList<>();
		for (int i = 0; i < briefList.length(); ++i) {
			try {
				JSONObject bi = briefList.getJSONObject(i);
				BookBrief brief = new BookBrief();
				brief.mBookUuid = bi.getString(Strings.decode(""));
				brief.mCoverUri = bi.getString(Strings.decode(""));
				brief.mTitle = bi.getString(Strings.decode(""));
				String aut = bi.optString(Strings.decode(""));
				if (TextUtils.isEmpty(aut)) {
					brief.mAuthors = new String[0];
				} else {
					brief.mAuthors = aut.split(Strings.delimiter(""));
				}

				brief.mSummary = bi.getString(Strings.decode(""));

				result.add(brief);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result.toArray(new BookBrief[0]);
	}

	/**
	 * Requests fiction info with optional flags and one of two paging modes, then fills a
	 * FictionDetail. offset >= 0 with limit < 0 sends offset and total. offset < 0 with limit >= 0
	 * sends limit and total. Any other mix, or total <= 0, sends no paging.
	 */
	public ValueHolder fetchFictionInfo(String fictionId, boolean includeOp, boolean includeBr,
			boolean includeCe, int offset, int limit, int total, boolean includeToken) throws Exception {
		boolean oldBook = Long.parseLong(fictionId) < 10000000;
		// The two ranges overlap: an id below 10000000 makes both true, so the nested checks below
		// test oldBook first. For example, id 20000000 gives oldBook false and newBook true.
		boolean newBook = Long.parseLong(fictionId) < 50000000;
		String url = buildPath(fictionId);
		ArrayList<String> args = new ArrayList<String>();
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		if (includeCe) {
			args.add(Strings.decode(""));
			args.add(Strings.decode(""));
		}

		if (includeOp) {
			args.add(Strings.decode(""));
			args.add(Strings.decode(""));
		}

		if (includeBr) {
			args.add(Strings.decode(""));
			args.add(Strings.decode(""));
		}

		if (offset >= 0 && limit < 0 && total > 0) {
			args.add(Strings.decode(""));
			args.add(Long.toString(offset));
			args.add(Strings.decode(""));
			args.add(Long.toString(total));
		} else if (offset < 0 && limit >= 0 && total > 0) {
			args.add(Strings.decode(""));
			args.add(Long.toString(limit));
			args.add(Strings.decode(""));
			args.add(Long.toString(total));
		}

		if (includeToken) {
			args.add(Strings.decode(""));
			args.add(Strings.decode(""));
		}

		Request2 request = buildRequest(false, url, args.toArray(new String[0]));
		HttpResponse response = execute(request);
		ValueHolder result = new ValueHolder();
		if (response.readInt() == 404) {
			result.statusCode = 1;
			return result;
		}

		JSONObject json = parseResponse(response, Strings.decode(""));
		result.statusCode = json.getInt(Strings.decode(""));
		if (result.statusCode != 0) {
			return result;
		}

		JSONObject infoJson = json.getJSONObject(Strings.decode(""));

		result.value = new FictionDetail();
		// The main info parser is chosen by BookItem.typeOf, while the related, category and
		// chapter parsers below go by the numeric id ranges.
		switch (BookItem.typeOf(fictionId)) {
			case ABK:
					((FictionDetail) result.value).mFictionInfo = parseBookBrief(infoJson);
					break;

			case SBK:
				((FictionDetail) result.value).mFictionInfo = parseBook(infoJson);
				break;

			default:
				((FictionDetail) result.value).mFictionInfo = parseFiction(infoJson);
				break;
		}

		((FictionDetail) result.value).mSummary = infoJson.optString(Strings.decode(""));
		((FictionDetail) result.value).mRights = infoJson.optString(Strings.decode(""));
		((FictionDetail) result.value).mOuterId = infoJson.optString(Strings.decode(""));
		((FictionDetail) result.value).mOwner = infoJson.optInt(Strings.decode(""), -1);
		JSONArray authDevices = infoJson.optJSONArray(Strings.decode(""));
		if (authDevices != null) {
			List<Integer> authList = new LinkedList<Integer>();
			for (int n = 0; n < authDevices.length(); ++n) {
				authList.add(authDevices.getInt(n));
			}

			((FictionDetail) result.value).mAuthDeviceList = authList;
		}

		// A rights id of -1, which is also the default when absent, is stored as an empty string.
		int rrId = infoJson.optInt(Strings.decode(""), -1);
		((FictionDetail) result.value).mRightId = rrId != -1 ? String.valueOf(rrId) : "";
		int allow = infoJson.optInt(Strings.decode(""), 1);
		((FictionDetail) result.value).mAllowFreeRead = allow == 1;
		((FictionDetail) result.value).mFeeMode = infoJson.optInt(Strings.decode(""), 2);
		// Related products are read from the top-level reply, not from the info object.
		if (json.has(Strings.decode(""))) {
			JSONArray products = json.optJSONArray(Strings.decode(""));
			((FictionDetail) result.value).mRelatedInfo = oldBook ? parseBooks(products)
					: newBook ? parseBookArray(products)
							: parseBookList(products);
		}

		if (infoJson.has(Strings.decode(""))) {
			JSONArray discounts = infoJson.optJSONArray(Strings.decode(""));
			// Discounts are attached only for a non-empty array, so mDiscountInfo stays unset
			// rather than becoming an empty array.
			if (discounts != null && discounts.length() > 0) {
				((FictionDetail) result.value).mDiscountInfo = parseDiscounts(discounts);
			}
		}

		if (infoJson.has(Strings.decode(""))) {
			JSONArray cats = infoJson.getJSONArray(Strings.decode(""));
			((FictionDetail) result.value).mCategories = oldBook ? parseCategories(cats):
					newBook ? parseCategoryTree(cats):
							parseCategoryTreeAlt(cats);
		}

		if (infoJson.has(Strings.decode(""))) {
			JSONArray chapters = infoJson.getJSONArray(Strings.decode(""));
			((FictionDetail) result.value).mChapterInfo = oldBook ? parseChapters(chapters) :
					newBook ? parseChaptersAlt(chapters):
					parseChapterArray(chapters);
		}

		return result;
	}

	/**
	 * The path segment depends on the book kind from BookItem.typeOf, and the id is appended to it
	 * without encoding.
	 */
	private String buildPath(String fictionId) {
		String url;
		switch (BookItem.typeOf(fictionId)) {
			case ABK:
				url = getBaseUrl() + Strings.decode("") + fictionId;
				break;

			case SBK:
				url = getBaseUrl() + Strings.decode("") + fictionId;
				break;

			default:
				url = getBaseUrl() + Strings.decode("") + fictionId;
				break;
		}

		return url;
	}

	/**
	 * Unlike the fiction and book-detail calls, this one has no 404 check, so a missing author
	 * surfaces through parseResponse or the status code.
	 */
	public ValueHolder fetchAuthorInfo(String id) throws Exception {
		HttpResponse response = execute(buildRequest(true, getBaseUrl()
				+ Strings.decode("")
				+ id, new String[0]));
		JSONObject json = parseResponse(response, Strings.decode(""));
		ValueHolder vh = new ValueHolder();
		vh.statusCode = json.getInt(Strings.decode(""));
		if (vh.statusCode != 0) {
			return vh;
		}
		vh.value = parseAuthorInfo(json.getJSONObject(Strings.decode("")));

		return vh;
	}

	/**
	 * Loads the store's book boards for the given sex and type from the store URL rather than the
	 * base URL. Each board becomes an ItemResult holding BookSummary entries.
	 */
	public ValueHolder fetchBookLists(String sex, int type) throws Exception {
		String url = AppConfig.getInstance().getStoreUrl() + Strings.decode("");
		ArrayList<String> args = new ArrayList<String>();
		args.add(Strings.decode(""));
		args.add(sex);
		args.add(Strings.decode(""));
		args.add(String.valueOf(type));
		JSONObject response = parseResponse(execute(createRequest(true, url, args.toArray(new String[0]))), Strings.decode(""));
		ValueHolder result = new ValueHolder();
		result.statusCode = response.getInt(Strings.decode(""));
		if (result.statusCode != 0) {
			return result;
		}
		LinkedList<ItemResult> lists = new LinkedList<ItemResult>();
		JSONArray boardArray = response.optJSONArray(Strings.decode(""));
		// The field used as each book's uuid depends on the list type: one for type 2, another for
		// 6, and a third for all others.
		String key = type == 2 ? Strings.decode("")
				: type == 6 ? Strings.decode("")
				: Strings.decode("");
		for (int n = 0; n < boardArray.length(); ++n) {
			ItemResult ir = new ItemResult();
			JSONObject board = boardArray.getJSONObject(n);
			ir.name = board.optString(Strings.decode(""), "");
			ir.subtitle = board.optString(Strings.decode(""), "");
			ir.type = board.optInt(Strings.decode(""));
			// Link and extra fields are read only for board types 2 and 3; other boards leave them
			// unset.
			if (ir.type == 2 || ir.type == 3) {
				ir.link = board.optString(Strings.decode(""), "");
				ir.extra = board.optString(Strings.decode(""), "");
			}

			JSONArray books = board.optJSONArray(Strings.decode(""));
			for (int i = 0; i < books.length(); ++i) {
				JSONObject book = books.getJSONObject(i);
				BookBrief brief = new BookBrief();
				brief.mCoverUri = book.optString(Strings.decode(""), "");
				brief.mTitle = book.optString(Strings.decode(""), "");
				// Authors are split from one string; an empty string gives a single empty element
				// here, unlike the TextUtils check in the parsers above.
				brief.mAuthors = book.optString(Strings.decode(""), "").split(Strings.delimiter(""));
				brief.mSummary = book.optString(Strings.decode(""), "");
				brief.mBookUuid = book.optString(key);
				BookSummary bs = new BookSummary(brief);
				// The rating is rounded to the nearest int; a missing rating is NaN, which rounds
				// to 0.
				int rating = (int)Math.round(book.optDouble(Strings.decode("")));
				bs.setBookRate(rating);
				// Types 2 and 6 take their tag from the first element of an array, and other types
				// from a plain string field.
				if (type == 2 || type == 6) {
					JSONArray tagArray = book.optJSONArray(Strings.decode(""));
					if (tagArray != null && tagArray.length() > 0) {
						bs.setTag(tagArray.getString(0));
					}
				} else {
					bs.setTag(book.optString(Strings.decode(""), ""));
				}

				ir.books.add(bs);
			}

			lists.add(ir);
		}

		result.value = lists;
		return result;
	}

	/**
	 * Looks up revisions in batches of at most 50 ids. For 120 ids that is 3 requests: ids 0-49,
	 * 50-99 and 100-119. Each input id adds exactly one entry, in input order, and the entry is
	 * null when the reply lacks that id. The status is 0 whenever the method returns; failures
	 * surface as exceptions.
	 */
	public ValueHolder fetchRevisions(String...bookIds) throws Exception {
		final int maxBatchSize = 50;
		// Ceiling division: a partial final batch adds one more page.
		int pagesRequired = bookIds.length / maxBatchSize + (bookIds.length % maxBatchSize == 0 ? 0 : 1);
		ArrayList<String> arr = new ArrayList<String>(bookIds.length);
		for (int i = 0; i < pagesRequired; ++i) {
			int start = i * maxBatchSize;
			int end = Math.min((i + 1) * maxBatchSize, bookIds.length);
			String[] request = Arrays.copyOfRange(bookIds, start, end);
			JSONObject response = parseResponse(execute(createRequest(false, getBaseUrl() + Strings.decode("") + ReaderEnv.get().getAppIdforStore() + Strings.decode(""),
					new String[] { Strings.decode(""), Strings.decode(""), Strings.decode(""),
							TextUtils.join(Strings.decode(""), request) })), Strings.decode(""));
			JSONArray responses = JsonHelper.optArray(response, Strings.decode(""), (JSONArray)null);
			HashMap<String, String> resInfoes = new HashMap<String, String>();
			BookInfo2[] res = parseBookSummaries(responses);
			for (BookInfo2 bi : res) {
				// If the reply lists a uuid twice, the later entry's revision wins.
				resInfoes.put(bi.mBookUuid, bi.mRevision);
			}

			for (int j = start; j < end; ++j) {
				String revision = resInfoes.get(bookIds[j]);
				if (!TextUtils.isEmpty(revision)) {
					arr.add(revision);
				} else {
					arr.add(revision);
				}
			}
		}

		ValueHolder result = new ValueHolder();
		result.value = arr.toArray(new String[0]);
		result.statusCode = 0;
		return result;
	}

	/**
	 * Returns one string field from the reply for the given edit id, or an empty string when the
	 * field is absent.
	 */
	public ValueHolder fetchById(int mEditId) throws Exception {
		ArrayList<String> args = new ArrayList<String>();
		args.add(Strings.decode(""));
		args.add(String.valueOf(mEditId));
		HttpResponse response = execute(buildRequest(true, AppConfig.getInstance().getStoreUrl() + Strings.decode(""), args.toArray(new String[0])));
		JSONObject jsonObject = parseResponse(response, Strings.decode(""));
		ValueHolder result = new ValueHolder();
		result.statusCode = jsonObject.getInt(Strings.decode(""));
		if (result.statusCode != 0) {
			return result;
		}

		result.value = jsonObject.optString(Strings.decode(""));
		return result;
	}

	/**
	 * The same as fetchBookDetail with no auth token.
	 */
	public ValueHolder fetchBookWithFlag(String bookId, boolean parseContent) throws Exception {
		return fetchBookDetail(bookId, parseContent, null);
	}

	public ValueHolder fetchBookDetail(String bookId, boolean parseContent, String token) throws Exception {
		Request2 request = buildRequest(false, getBaseUrl() + Strings.decode("")
				+ ReaderEnv.get().getAppIdforStore() + Strings.decode("")
				+ bookId, Strings.decode(""), parseContent ? "1" : "0");
		// The token is applied to the request before it is sent; this call passes it through even
		// when it is null.
		setAuthToken(request, token);
		HttpResponse response = execute(request);
		ValueHolder result = new ValueHolder();
		if (response.readInt() == 404) {
			result.statusCode = 1;
			return result;
		}

		JSONObject jsonObject = parseResponse(response, Strings.decode(""));
		result.statusCode = jsonObject.getInt(Strings.decode(""));
		if (result.statusCode != 0) {
			return result;
		}

		result.value = parseBookWithRelated(jsonObject);
		return result;
	}

	@Override
	public HttpResponse execute(Request2 request) throws Exception {
		request.addHeader(Strings.decode(""), Strings.decode(""));
		return super.execute(request);
	}

	public ValueHolder fetchRankList(int type) throws Exception {
		String url = AppConfig.getInstance().getRankUrl();
		ArrayList<String> args = new ArrayList<String>();
		args.add(Strings.decode(""));
		args.add(String.valueOf(type));
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		HttpResponse response = execute(buildRequest(true, url, args.toArray(new String[0])));
		JSONObject json = parseResponse(response, Strings.decode(""));
		ValueHolder vh = new ValueHolder();
		vh.statusCode = json.getInt(Strings.decode(""));
		if (vh.statusCode != 0) {
			return vh;
		}

		JSONArray itemArray = json.optJSONArray(Strings.decode(""));
		// A value is set only for at least two items; with fewer, status 0 is returned with value
		// left unset.
		if (itemArray.length() >= 2) {
			vh.value = Selection.parse(itemArray);
		}

		return vh;
	}

	/**
	 * Fetches prices for count chapters starting at idx. The reply's total is kept as a string,
	 * and each entry becomes a PageAnnotation whose id, title and content are all required.
	 */
	public ValueHolder fetchChapterPrices(String bookId, int idx, int count) throws Exception {
		String url = getBaseUrl() + Strings.decode("")
				+ ReaderEnv.get().getAppIdforStore()
				+ Strings.decode("")
				+ bookId + Strings.decode("");
		ArrayList<String> args = new ArrayList<String>();
		args.add(Strings.decode(""));
		args.add(idx + "");
		args.add(Strings.decode(""));
		args.add(count + "");
		HttpResponse resp = execute(buildRequest(false, url, args.toArray(new String[0])));
		JSONObject jsonObject = parseResponse(resp, Strings.decode(""));
		ValueHolder result = new ValueHolder();
		result.statusCode = jsonObject.getInt(Strings.decode(""));
		if (result.statusCode != 0) {
			return result;
		}

		result.total = Integer.toString(jsonObject.getInt(Strings.decode("")));
		JSONArray array = jsonObject.getJSONArray(Strings.decode(""));
		result.value = new PageAnnotation[array.length()];
		for (int i = 0; i < array.length(); ++i) {
			JSONObject annotationJson = array.getJSONObject(i);
			((PageAnnotation[])result.value)[i] = new PageAnnotation();
			((PageAnnotation[])result.value)[i].id = annotationJson.getString(Strings.decode(""));
			((PageAnnotation[])result.value)[i].title = annotationJson.getString(Strings.decode(""));
			((PageAnnotation[])result.value)[i].content = annotationJson.getString(Strings.decode(""));
		}

		return result;
	}

	public ValueHolder fetchFiction(String fid, boolean cog, boolean trap) throws Exception {
		// getCog is always false here; cog is passed on as the summary flag, which decides between
		// the single request and the paged fetch.
		return fetchFictionPaged(fid, cog, false, trap);
	}

	public ValueHolder fetchBookPage(String userGroups, int type, int path) throws Exception {
		String url = getBaseUrl() + Strings.decode("");
		ArrayList<String> args = new ArrayList<String>();
		args.add(Strings.decode(""));
		// User groups are URL-encoded with Uri.encode before being added, since they may contain
		// reserved characters.
		args.add(Uri.encode(userGroups));
		args.add(Strings.decode(""));
		args.add(String.valueOf(type));
		args.add(Strings.decode(""));
		args.add(String.valueOf(path));
		HttpResponse response = execute(buildRequest(false, url, args.toArray(new String[0])));
		JSONObject json = parseResponse(response, Strings.decode(""));
		ValueHolder vh = new ValueHolder();
		vh.statusCode = json.getInt(Strings.decode(""));
		if (vh.statusCode != 0) {
			return vh;
		}

		// Only BookBrief items survive parseRelatedBooks, so the value is always a BookBrief
		// array, possibly empty.
		vh.value = parseRelatedBooks(json.getJSONArray(Strings.decode("")));
		return vh;
	}

	public ValueHolder fetchBookObject(String summary) throws Exception {
		String url = getBaseUrl() + Strings.decode("");
		ArrayList<String> args = new ArrayList<String>();
		args.add(Strings.decode(""));
		args.add(Uri.encode(summary));
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		args.add(Strings.decode(""));
		HttpResponse response = execute(buildRequest(false, url, args.toArray(new String[0])));
		JSONObject json = parseResponse(response, Strings.decode(""));
		ValueHolder vh = new ValueHolder();
		vh.statusCode = json.getInt(Strings.decode(""));
		if (vh.statusCode != 0) {
			return vh;
		}

		// The whole reply object is returned unparsed; callers read the fields they need.
		vh.value = json;
		return vh;
	}

	/** The store's books that match the query: count of them from offset on (the search page's). */
	public ValueHolder searchBooks(String query, int offset, int count) throws Exception {
		// Arguments alternate name and value: the query text, then the offset as start and the
		// count.
		HttpResponse response = execute(buildRequest(false, getBaseUrl() + "store/search", "q", query,
				"start", String.valueOf(offset), "count", String.valueOf(count)));
		JSONObject json = parseResponse(response);
		ValueHolder vh = new ValueHolder();
		vh.statusCode = json.getInt("result");
		if (vh.statusCode != 0) {
			return vh;
		}
		// Parsed with parseBook through parseBookArray, so entries that fail to parse are dropped
		// and the array may be shorter than count.
		vh.value = parseBookArray(json.getJSONArray("items"));
		return vh;
	}
}
