/*
 * Wraps a remote idea service: most public methods build a flat parameter list of keys from
 * Strings.get and their values, post it to a path appended to getBaseUrl, run the reply through
 * the inherited readResult and parseResponse helpers, and return a ValueHolder with the reply's
 * status code and, for reads, a parsed value. Idea lists from fetchLikedIdeas and fetchIdeaRange
 * pass through parseIdea, which may request comments per idea, and then one fetchLikedIds request
 * marks which ideas are liked. The two private fetchers swallow every error and return empty
 * lists, while the public methods let JSON and network exceptions reach the caller.
 */
package app.api.book;

import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.login.core.Account2;
import app.login.core.AccountSnapshot;
import app.document.view.spread.EpubDocument;
import app.document.view.spread.FlowPosition;
import app.cloud.books.IdeaStats;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.http.ValueHolder;

/**
 * Holds no state of its own; every request depends on the session task and account data handed to
 * BaseApi, so one instance can serve any number of sequential calls.
 */
public class IdeaApiClient extends BaseApi {

	/**
	 * Passes the live account to BaseApi; the request methods behave the same whichever
	 * constructor was used.
	 */
	public IdeaApiClient(SessionTask st, Account2 account) {
		super(st, account);
	}

	public IdeaApiClient(SessionTask st, AccountSnapshot snapshot) {
		super(st, snapshot);
	}

	/**
	 * Every endpoint URL is this prefix plus a path from Strings.get, so overriding this one
	 * method redirects all requests of the class.
	 */
	protected String getBaseUrl() {
		return AppConfig.getInstance().getBaseUrl();
	}

	/**
	 * Takes the already joined id string and returns the subset the server reports as liked; a
	 * non-zero code yields an empty list and so does any Throwable, including a missing array,
	 * which leaves every idea marked not liked rather than failing the listing.
	 */
	private LinkedList<String> fetchLikedIds(String idea_id_join) {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(idea_id_join);
		params.add(Strings.get(""));
		params.add(Strings.get(""));

		LinkedList<String> liked_ids = new LinkedList<String>();
		try {
			// The id list travels in the parameters, so one request covers a whole page of ideas
			// instead of one per idea.
			String url = getBaseUrl() + Strings.get("");
			boolean post_param = true;
			JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
			int code = jresp.optInt(Strings.get(""));
			if (code == 0) {
				JSONArray jliked_ids = jresp.optJSONArray(Strings.get(""));
				for (int i = 0; i < jliked_ids.length(); i++)
					liked_ids.add(jliked_ids.getString(i));
			}
			return liked_ids;
		} catch (Throwable e) {
			return new LinkedList<String>();
		}
	}

	/**
	 * Called from parseIdea for each idea that reports comments, so a page with many commented
	 * ideas costs one extra request per such idea.
	 */
	private LinkedList<Pair<String, String>> fetchComments(String ideaId) {
		try {
			String url = getBaseUrl() + Strings.get("") + ideaId + Strings.get("");
			boolean post_param = true;
			JSONObject jresp = parseResponse(readResult(doGet(post_param, url, new String[0])));
			// getInt throws when the code is absent; the catch below then turns that into an empty
			// comment list.
			int code = jresp.getInt(Strings.get(""));
			if (code == 0) {
				LinkedList<Pair<String, String>> comments = new LinkedList<Pair<String, String>>();
				JSONArray jattakeas = jresp.optJSONArray(Strings.get(""));
				for (int idx = 0; idx < jattakeas.length(); idx++) {
					JSONObject jitem = jattakeas.getJSONObject(idx);
					// The fallback argument is evaluated before optString runs, so if the fallback
					// key is missing getString throws and the whole list for this idea comes back
					// empty, even when the primary user field is present.
					String user = jitem.optString(Strings.get(""), jitem.getString(Strings.get("")));
					String content = jitem.getString(Strings.get(""));
					comments.add(new Pair<String, String>(user, content));
				}
				return comments;
			} else {
				return new LinkedList<Pair<String, String>>();
			}
		} catch (Throwable e) {
		}
		// Reached only after an exception, so callers never receive null from this method.
		return new LinkedList<Pair<String, String>>();
	}

	/**
	 * Builds one IdeaItem from a listing entry; anchor arrays that are missing or too short throw,
	 * and the exception aborts the whole listing in the caller.
	 */
	private IdeaItem parseIdea(JSONObject jresp) throws Exception {
		IdeaItem item = new IdeaItem();
		item.mIdeaId = jresp.optString(Strings.get(""));
		item.mIdeaDataId = jresp.optString(Strings.get(""));
		// The server value is multiplied by 1000, so a reply of 1700 becomes 1700000; a missing
		// field gives 0.
		item.mModifyTime = jresp.optLong(Strings.get("")) * 1000L;

		JSONArray jstart = jresp.optJSONArray(Strings.get(""));
		JSONArray jend = jresp.optJSONArray(Strings.get(""));
		// Only elements 2, 3 and 4 of each anchor array feed the position; elements 0 and 1 are
		// ignored here.
		item.mStartAnchor = EpubDocument.createPosition(jstart.getLong(2),
				jstart.getLong(3), jstart.getLong(4));
		item.mEndAnchor = EpubDocument.createPosition(jend.getLong(2),
				jend.getLong(3), jend.getLong(4));

		item.mRefContent = jresp.optString(Strings.get(""));
		item.mIdeaContent = jresp.optString(Strings.get(""));

		String nick = jresp.optString(Strings.get(""));
		// An empty nickname falls back to a second field, so a user with no nickname still shows
		// some name.
		item.mUser.mNickName = TextUtils.isEmpty(nick) ? jresp.optString(Strings.get("")) : nick;
		item.mUser.mIconUrl = jresp.optString(Strings.get(""));
		// Only the exact value 1 counts; a missing field reads as 0 and gives false.
		item.mUser.mIsVip = jresp.optInt(Strings.get("")) == 1;

		item.mLikeCount = jresp.optInt(Strings.get(""));

		item.mCommentCount = jresp.optInt(Strings.get(""));
		// A count of 0 skips the comment request, leaving mIdeaComments as IdeaItem initialised
		// it.
		if (item.mCommentCount != 0)
			item.mIdeaComments = fetchComments(item.mIdeaId);
		return item;
	}

	/**
	 * Sets only value, never statusCode: two arrays each supply their first two ints, paragraph
	 * pair then character pair, so replies [3,9] and [0,40] build IntRange(3, 9, 0, 40).
	 */
	public ValueHolder fetchRange() throws Exception {
		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, new String[0])));
		ValueHolder ret = new ValueHolder();
		JSONArray jpars = jresp.getJSONArray(Strings.get(""));
		JSONArray jchars = jresp.getJSONArray(Strings.get(""));
		ret.value = new IntRange(jpars.getInt(0), jpars.getInt(1), jchars.getInt(0), jchars.getInt(1));
		return ret;
	}

	/**
	 * Returns just the server's status code for the book; the caller interprets it.
	 */
	public ValueHolder checkStatus(String book_id) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(book_id);

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		return ret;
	}

	/**
	 * Pages through fetchIdeaPage in steps of 100 until a page comes back short: 250 ideas take
	 * offsets 0, 100 and 200 and stop after the page of 50, while exactly 200 ideas need a third
	 * call that returns an empty page.
	 */
	public ValueHolder fetchAllIdeas(String bookId, int mLoadMode) throws Exception {
		int aOffset = 0;
		LinkedList<IdeaDetail> all = new LinkedList<IdeaDetail>();
		ValueHolder ret = fetchIdeaPage(bookId, mLoadMode, aOffset, 100);
		while (ret.statusCode == 0) {
			all.addAll((LinkedList<IdeaDetail>)ret.value);
			if (((LinkedList<IdeaDetail>)ret.value).size() != 100)
				break;
			aOffset += 100;
			ret = fetchIdeaPage(bookId, mLoadMode, aOffset, 100);
		}
		// A failure on any page discards the pages already collected, so the caller gets either
		// every idea or an empty list with the failing status.
		if (ret.statusCode != 0)
			ret.value = new LinkedList<String>();
		else
			ret.value = all;
		return ret;
	}

	/**
	 * The parameter pairs are the book, the load mode, a fixed value of 1, the offset and the page
	 * size; on a non-zero status the holder returns with value untouched.
	 */
	public ValueHolder fetchIdeaPage(String bookId, int mLoadMode, int aOffset, int aCount) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(bookId);
		params.add(Strings.get(""));
		params.add(String.valueOf(mLoadMode));
		params.add(Strings.get(""));
		params.add(String.valueOf(1));
		params.add(Strings.get(""));
		params.add(String.valueOf(aOffset));
		params.add(Strings.get(""));
		params.add(String.valueOf(aCount));

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		if (ret.statusCode != 0)
			return ret;

		LinkedList<IdeaDetail> all = new LinkedList<IdeaDetail>();
		JSONArray attakeas = jresp.optJSONArray(Strings.get(""));
		for (int i = 0; i < attakeas.length(); i++) {
			JSONObject jtatca = attakeas.optJSONObject(i);
			IdeaDetail idea = new IdeaDetail();
			idea.mIdeaId = jtatca.optString(Strings.get(""));
			idea.mIdeaDataId = jtatca.optString(Strings.get(""));
			idea.mModifyTime = jtatca.optLong(Strings.get("")) * 1000L;
			// Both times are scaled the same way as mModifyTime in parseIdea, so values from the
			// two listings compare directly.
			idea.mCreateTime = jtatca.optLong(Strings.get("")) * 1000L;
			JSONArray jstart = jtatca.optJSONArray(Strings.get(""));
			JSONArray jend = jtatca.optJSONArray(Strings.get(""));
			idea.mStartAnchor = EpubDocument.createPosition(jstart.getLong(2),
				jstart.getLong(3), jstart.getLong(4));
			idea.mEndAnchor = EpubDocument.createPosition(jend.getLong(2),
				jend.getLong(3), jend.getLong(4));
			idea.mSample = jtatca.optString(Strings.get(""));
			idea.mNoteText = jtatca.optString(Strings.get(""));
			// As with the VIP flag, only 1 marks an idea public.
			idea.mIsPublic = jtatca.optInt(Strings.get("")) == 1;
			all.add(idea);
		}
		ret.value = all;
		return ret;
	}

	/**
	 * Replies with two groups that become an IdeaStats: per-key counts stored by numeric key and
	 * per-position idea counts.
	 */
	public ValueHolder fetchIdeaStats(String bid, long max_ideas) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(bid);
		params.add(Strings.get(""));
		params.add(String.valueOf(max_ideas));

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		if (ret.statusCode != 0)
			return ret;

		LongSparseArray<Integer> params_stats = new LongSparseArray<Integer>();
		JSONObject jlen = jresp.optJSONObject(Strings.get("")).optJSONObject(Strings.get(""));
		for (Iterator<String> i_name = jlen.keys(); i_name.hasNext(); ) {
			String name = i_name.next();
			int count = jlen.optInt(name);
			// Each JSON key is parsed with Long.valueOf, so a non-numeric key throws
			// NumberFormatException out of this method; a key such as "12" with value 5 is stored
			// as 12 → 5.
			params_stats.put(Long.valueOf(name), count);
		}

		// number of ideas anchored at each position
		LinkedHashMap<FlowPosition, Integer> params_ch = new LinkedHashMap<FlowPosition, Integer>();
		JSONArray jchs = jresp.optJSONObject(Strings.get("")).optJSONArray(Strings.get(""));
		for (int idx = 0; idx < jchs.length(); idx++) {
			JSONArray jitem = jchs.getJSONArray(idx);
			FlowPosition pos = EpubDocument.createPosition(jitem.getLong(0),
				jitem.getLong(1), jitem.getLong(2));
			// Entries merge only when createPosition results are equal as map keys; three entries
			// at one position end with count 3, and the LinkedHashMap keeps first-seen order.
			if (params_ch.containsKey(pos))
				params_ch.put(pos, params_ch.get(pos) + 1);
			else
				params_ch.put(pos, 1);
		}

		ret.value = new IdeaStats(params_stats, params_ch);
		return ret;
	}

	/**
	 * Pairs are sent in list order, and the update time goes last here although it comes before
	 * max count in the signature.
	 */
	public ValueHolder fetchLikedIdeas(String params_book_id, long params_max_ideas, int params_direction, int params_update_time, int params_max_count) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(params_book_id);
		params.add(Strings.get(""));
		params.add(String.valueOf(params_max_ideas));
		params.add(Strings.get(""));
		params.add(String.valueOf(params_direction));
		params.add(Strings.get(""));
		params.add(String.valueOf(params_max_count));
		params.add(Strings.get(""));
		params.add(String.valueOf(params_update_time));

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		if (ret.statusCode != 0)
			return ret;

		LinkedList<IdeaItem> ideas = new LinkedList<IdeaItem>();
		JSONArray jbooks = jresp.optJSONArray(Strings.get(""));
		StringBuilder idea_id_join = new StringBuilder();
		for (int i = 0; i < jbooks.length(); i++) {
			// parseIdea can make its own comment request, so this loop may issue one request per
			// idea before the single liked-id request below.
			IdeaItem idea_item = parseIdea(jbooks.optJSONObject(i));
			idea_id_join.append(idea_item.mIdeaId);
			idea_id_join.append(Strings.get(""));
			ideas.add(idea_item);
		}

		// the trailing separator is cut off before asking which ideas are liked
		if (idea_id_join.length() > 0) {
			LinkedList<String> liked_ids = fetchLikedIds(idea_id_join.substring(0, idea_id_join.length() - 1));
			// contains scans the whole list for each idea, which is fine at page sizes but grows
			// with the product of the two list sizes.
			for (IdeaItem item : ideas)
				item.mLiked = liked_ids.contains(item.mIdeaId);
		}
		ret.value = ideas;
		return ret;
	}

	/**
	 * Sends twelve key/value pairs describing the book, an anchor range given as paragraph,
	 * character and rendered-character offsets at each end, and paging and update options; parsing
	 * then matches fetchLikedIdeas exactly.
	 */
	public ValueHolder fetchIdeaRange(String params_book_id, long params_max_ideas, long start_par, long start_char, long start_render_char,
		long end_par, long end_char, long end_render_char, int params_pager_index, int params_update_time, int params_update_users, int params_max_count) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(params_book_id);
		params.add(Strings.get(""));
		params.add(String.valueOf(params_max_ideas));
		params.add(Strings.get(""));
		params.add(String.valueOf(start_par));
		params.add(Strings.get(""));
		params.add(String.valueOf(start_char));
		params.add(Strings.get(""));
		params.add(String.valueOf(start_render_char));
		params.add(Strings.get(""));
		params.add(String.valueOf(end_par));
		params.add(Strings.get(""));
		params.add(String.valueOf(end_char));
		params.add(Strings.get(""));
		params.add(String.valueOf(end_render_char));
		params.add(Strings.get(""));
		params.add(String.valueOf(params_pager_index));
		params.add(Strings.get(""));
		params.add(String.valueOf(params_update_time));
		params.add(Strings.get(""));
		params.add(String.valueOf(params_max_count));
		params.add(Strings.get(""));
		params.add(String.valueOf(params_update_users));

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		if (ret.statusCode != 0)
			return ret;

		LinkedList<IdeaItem> ideas = new LinkedList<IdeaItem>();
		JSONArray jbooks = jresp.optJSONArray(Strings.get(""));
		StringBuilder idea_id_join = new StringBuilder();
		for (int i = 0; i < jbooks.length(); i++) {
			IdeaItem idea_item = parseIdea(jbooks.optJSONObject(i));
			idea_id_join.append(idea_item.mIdeaId);
			idea_id_join.append(Strings.get(""));
			ideas.add(idea_item);
		}

		// Skipped when the page is empty, so no liked-id request is made for zero ideas.
		if (idea_id_join.length() > 0) {
			LinkedList<String> liked_ids = fetchLikedIds(idea_id_join.substring(0, idea_id_join.length() - 1));
			for (IdeaItem item : ideas)
				item.mLiked = liked_ids.contains(item.mIdeaId);
		}
		ret.value = ideas;
		return ret;
	}

	/**
	 * On success value holds a single int read with getInt, which throws if the field is missing.
	 */
	public ValueHolder fetchCount(String bid, String params_book_ids) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(bid);
		params.add(Strings.get(""));
		params.add(params_book_ids);

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		if (ret.statusCode != 0)
			return ret;

		ret.value = jresp.getInt(Strings.get(""));
		return ret;
	}

	/**
	 * The same parameters go to one of two endpoints, so to_public alone decides whether the idea
	 * is published or withdrawn.
	 */
	public ValueHolder setIdeaPublic(String idea_id, boolean to_public) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(idea_id);
		params.add(Strings.get(""));
		params.add(Strings.get(""));

		String url = getBaseUrl() + (to_public ? Strings.get("") : Strings.get(""));
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		return ret;
	}

	/**
	 * The sync log is passed through as given; only the status code comes back.
	 */
	public ValueHolder submitIdea(String idea_id, String sync_log) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(idea_id);
		params.add(Strings.get(""));
		params.add(sync_log);

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		return ret;
	}

	/**
	 * Like submitIdea, the reply carries only a status code, and a non-zero code is returned
	 * rather than thrown.
	 */
	public ValueHolder submitComment(String idea_id, String comment) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(idea_id);
		params.add(Strings.get(""));
		params.add(comment);

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		return ret;
	}

	/**
	 * Sends only the idea id; exceptions propagate, unlike the private fetchers, so callers must
	 * handle network failures here.
	 */
	public ValueHolder removeIdea(String idea_id) throws Exception {
		List<String> params = new ArrayList<String>();
		params.add(Strings.get(""));
		params.add(idea_id);

		String url = getBaseUrl() + Strings.get("");
		boolean post_param = true;
		JSONObject jresp = parseResponse(readResult(doPost(post_param, url, params.toArray(new String[0]))));
		ValueHolder ret = new ValueHolder();
		ret.statusCode = jresp.getInt(Strings.get(""));
		return ret;
	}
}
