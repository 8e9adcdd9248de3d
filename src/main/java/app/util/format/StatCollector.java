/*
 * Collects app and reading statistics into in-memory queues and uploads them from session tasks
 * posted to the UI thread. Most add methods build an Entry, a string array or a QueueItem, append
 * it to its queue, then call scheduleFlush or flushQueuedItems. Those flushes send items only
 * while the config is enabled and privacy consent is given; otherwise items stay queued until a
 * later flush, such as the one onChanged starts. Some metrics skip the queues and go straight to
 * Analytics, most as values bucketed by RangeFormatter. The shared instance is set by init and
 * read by getInstance, so init must run first.
 */
package app.util.format;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.ReaderEnv;
import com.xiaomi.stat.MiStatParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.privacy.PrivacyManager2;
import app.reader.core.ReadingFeature;
import app.client.reader.stats.Analytics;
import app.reader.core.common.Lifecycle;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.http.RequestOptions;
import app.http.SessionTask;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.api.book.QueueItem;
import app.api.book.StatUploader;
import app.book.model.BookItem;
import app.reader.core.log.Logger;
import app.reader.core.lifecycle.AppState;
import app.reader.base.util.StatUrlParser;
import app.reader.common.util.UiThread;
import app.privacy.storage.io.FileUtils;

public class StatCollector implements AppConfig.ChangeListener, Lifecycle.Observer {

	private final ReaderEnv env;
	private final Analytics analytics;
	private final PrivacyManager2 privacy;
	private final AppConfig config;
	private final Lifecycle lifecycle;
	/**
	 * Chooses which of two metric names flushDurations records under.
	 */
	private final boolean useAlternate;

	/**
	 * Set by init; if construction throws, init swallows the error and the earlier value stays.
	 */
	private static StatCollector instance = null;

	/**
	 * The concurrent queues accept adds from any thread while a session drains them. scheduleFlush
	 * drains text first, then entries, then arrays, removing each item only after its report call
	 * returns, so a report that throws leaves that item at the head for the next flush.
	 */
	final ConcurrentLinkedQueue<String> textQueue = new ConcurrentLinkedQueue<>();
	final ConcurrentLinkedQueue<String[]> arrayQueue = new ConcurrentLinkedQueue<>();
	final ConcurrentLinkedQueue<Entry> entryQueue = new ConcurrentLinkedQueue<>();
	// Entries recorded before privacy consent; uploaded only after it is given
	private final ConcurrentLinkedQueue<Entry> pendingEntries = new ConcurrentLinkedQueue<>();
	/**
	 * Drained only by flushQueuedItems, never by scheduleFlush.
	 */
	private final ConcurrentLinkedQueue<QueueItem> queueItems = new ConcurrentLinkedQueue<>();

	/**
	 * Highest-ranked task accepted so far, starting as an empty-named priority-0 task; it is read
	 * and replaced only inside postTask's UI-thread runnable.
	 */
	PriorityTask currentTask = PriorityTask.create("", 0);

	/**
	 * sessionCount and lastPath are only read, in flushDurations, which reports nothing unless
	 * sessionCount is at least 3.
	 */
	private int sessionCount = 0;
	private String lastPath = "";
	/**
	 * -1 means startTiming has not run, and endTiming then returns early.
	 */
	private long startTime = -1;
	/**
	 * timeA, timeB and timeC are each set once; 0 means not yet set.
	 */
	private long timeA = 0;
	private long timeB = 0;
	private long timeC = 0;
	/**
	 * Subtracted from timeC in getTimeDiff.
	 */
	private long timeBase = 0;
	/**
	 * Last directory given to loadChannel, compared by reference to skip repeat reads.
	 */
	private File dataDir = null;

	// Shared request options for all upload sessions of this class
	private static class TagHolder {
		/**
		 * The queue name comes from the holder's class name, and the JVM creates the options on
		 * first access to the holder.
		 */
		static final RequestOptions tag = new RequestOptions.RequestOptionsBuilder().setQueueName(TagHolder.class.getName()).build();

		private TagHolder() {
		}
	}

	/**
	 * Registers with config and lifecycle right away, so onChanged and onStateChanged can arrive
	 * before init has stored the instance.
	 */
	public StatCollector(ReaderEnv env, Analytics analytics, PrivacyManager2 privacy,
						 AppConfig config, Lifecycle lifecycle, boolean useAlternate) {
		this.env = env;
		this.analytics = analytics;
		this.privacy = privacy;
		this.useAlternate = useAlternate;
		this.config = config;
		this.lifecycle = lifecycle;

		this.config.addListener(this);
		this.lifecycle.addObserver(this);
	}

	/**
	 * Replaces any earlier instance; a constructor failure is printed and swallowed.
	 */
	public static void init(ReaderEnv env, Analytics analytics, PrivacyManager2 privacy,
			AppConfig config, Lifecycle lifecycle, boolean useAlternate) {
		try {
			instance = new StatCollector(env, analytics, privacy, config, lifecycle, useAlternate);
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}
	}

	// A higher task replaces the current one; otherwise it is still reported unless blocked
	private void postTask(final PriorityTask task) {
		// The comparison and assignment happen on the UI thread, so currentTask needs no locking.
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				// When the new task outranks the current one, it becomes current and is queued.
				if (task.isHigherThan(currentTask)) {
					currentTask = task;
					entryQueue.add(currentTask.toRequestPayload());
					scheduleFlush();
				} else if (!currentTask.isTopLevel() && !task.isFlagged()) {
					entryQueue.add(task.toRequestPayload());
					scheduleFlush();
				}
			}
		});
	}

	// True if any of the tracked query parameters is present
	private boolean hasTrackedParam(Uri uri) {
		if (uri == null) {
			return false;
		}
		// Three parameters are checked in turn, and a parameter with an empty value counts as
		// absent.
		if (!TextUtils.isEmpty(uri.getQueryParameter(Strings.decrypt("")))) {
			return true;
		}
		if (!TextUtils.isEmpty(uri.getQueryParameter(Strings.decrypt("")))) {
			return true;
		}
		if (!TextUtils.isEmpty(uri.getQueryParameter(Strings.decrypt("")))) {
			return true;
		}
		return false;
	}

	final void scheduleFlush() {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				// Both conditions are checked when the runnable runs, not when the caller queued
				// its item, so items wait in the queues while either condition is false.
				if (config.isEnabled() && privacy.isPrivacyAgreed()) {
					// Each call opens its own session with the shared request options.
					new SessionTask(TagHolder.tag) {
						@Override
						protected void onSessionSucceeded() {
						}

						@Override
						protected void onSessionFailed() {
						}

						@Override
						protected void onSessionTry() throws Exception {
							// The account is snapshotted per session, so each upload carries the
							// account current at that moment.
							AccountSnapshot account = new AccountSnapshot(AccountManager.get().getAccount(AccountKind.class));
							StatUploader uploader = new StatUploader(this, account);
							while (!textQueue.isEmpty()) {
								uploader.reportText(textQueue.element());
								textQueue.remove();
							}
							while (!entryQueue.isEmpty()) {
								Entry entry = entryQueue.element();
								uploader.reportEvent(entry.name, entry.values, entry.extra);
								entryQueue.remove();
							}
							while (!arrayQueue.isEmpty()) {
								uploader.reportFields(arrayQueue.element());
								arrayQueue.remove();
							}
						}
					}.open();
				}
			}
		});
	}

	public static StatCollector getInstance() {
		// Callers must call init first; with assertions off, this returns null before then.
		assert instance != null;
		return instance;
	}

	/**
	 * Drains only pendingEntries under the same enabled and consent checks as scheduleFlush.
	 * Entries held back by startTiming go out on the first such flush that runs after consent.
	 */
	private void schedulePrivacyFlush() {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				if (!config.isEnabled() || !privacy.isPrivacyAgreed()) {
					return;
				}
				new SessionTask(TagHolder.tag) {
					@Override
					protected void onSessionSucceeded() {
					}

					@Override
					protected void onSessionFailed() {
					}

					@Override
					protected void onSessionTry() throws Exception {
						AccountSnapshot account = new AccountSnapshot(AccountManager.get().getAccount(AccountKind.class));
						StatUploader uploader = new StatUploader(this, account);
						while (!pendingEntries.isEmpty()) {
							Entry entry = pendingEntries.element();
							uploader.reportEvent(entry.name, entry.values, entry.extra);
							pendingEntries.remove();
						}
					}
				}.open();
			}
		});
	}

	@Override
	public void onStateChanged() {
		// Each lifecycle change posts an unflagged priority-0 task through the priority comparison
		// in postTask.
		postTask(PriorityTask.createWithFlag(Strings.decrypt(""), 0, false));
	}

	/**
	 * Queues one event whose last value is the number as a decimal string. Like most add methods,
	 * it swallows any exception so that stat calls never break the caller.
	 */
	public void addValue(long value) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			entry.values = new String[]{
				Strings.decrypt(""), Strings.decrypt(""), Strings.decrypt(""), Strings.decrypt(""),
				Strings.decrypt(""),
				"" + value
			};
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addValuePair(long first, long second) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			entry.values = new String[]{
				Strings.decrypt(""), Strings.decrypt(""), Strings.decrypt(""), Strings.decrypt(""),
				Strings.decrypt(""),
				"" + first,
				Strings.decrypt(""),
				"" + second
			};
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Queues first and second as an event. bucket is not queued; it goes to Analytics, grouped by
	 * the bounds 500 to 8000, so 2500 falls between the 2000 and 4000 bounds.
	 */
	public void addValueWithBucket(long first, long second, long bucket) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			entry.values = new String[]{
				Strings.decrypt(""), Strings.decrypt(""), Strings.decrypt(""), Strings.decrypt(""),
				Strings.decrypt(""),
				"" + first,
				Strings.decrypt(""),
				"" + second
			};
			entryQueue.add(entry);
			scheduleFlush();
			analytics.recordValue(Strings.decrypt(""),
				RangeFormatter.formatRange(bucket,
					500L, 1000L, 2000L, 4000L, 6000L, 8000L));
		} catch (Throwable ignored) {
		}
	}

	public void addIntent(Intent intent) {
		try {
			Uri uri = intent.getData();
			// Intents with no data URI, no action, or one excluded action produce no event.
			if (uri == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null || action.equals(Strings.decrypt(""))) {
				return;
			}
			Entry entry = new Entry();
			// The URI is encoded so it fills one format argument as a single token.
			entry.name = String.format(Strings.decrypt(""), Uri.encode(uri.toString()));
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addUriFlag(Uri uri, boolean flag) {
		if (uri == null) {
			return;
		}
		try {
			Entry entry = new Entry();
			// The boolean is formatted as true or false ahead of the encoded URI.
			entry.name = String.format(Strings.decrypt(""), flag, Uri.encode(uri.toString()));
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void loadChannel(File dir) {
		try {
			// The comparison is by reference, and dataDir is set before reading, so a failed read
			// is not retried for the same File object.
			if (dataDir == dir) {
				return;
			}
			dataDir = dir;
			String channel = "";
			BufferedReader reader = FileUtils.openReader(new File(dataDir, Strings.decrypt("")), Strings.decrypt(""));
			try {
				String line = reader.readLine();
				// Reading stops at end of file (null) or at the first blank line, because isEmpty
				// treats both the same.
				while (!TextUtils.isEmpty(line)) {
					// Only the first line containing the marker is tried; the loop breaks whether
					// or not the pattern matches, and group 1 becomes the channel.
					if (line.contains(Strings.decrypt(""))) {
						Pattern pattern = Pattern.compile(Strings.decryptPattern(""));
						Matcher matcher = pattern.matcher(line);
						if (matcher.find()) {
							channel = matcher.group(1);
						}
						break;
					}
					line = reader.readLine();
				}
			} finally {
				// Closes the reader even when matching throws.
				reader.close();
			}
			// The channel is recorded directly in Analytics and is not queued.
			if (!TextUtils.isEmpty(channel)) {
				Analytics.getInstance().recordValue(Strings.decrypt(""), channel);
			}
		} catch (Throwable ignored) {
		}
	}

	public void addUrl(String urlString) {
		try {
			Uri uri = Uri.parse(urlString);
			if (uri == null) {
				return;
			}
			// Only URLs that carry a tracked query parameter are queued.
			if (!hasTrackedParam(uri)) {
				return;
			}
			Entry entry = new Entry();
			entry.name = String.format(Strings.decrypt(""), Uri.encode(uri.toString()));
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addPriority(String name, int priority) {
		postTask(PriorityTask.create(name, priority));
	}

	public void addFullEvent(String pageName, int v1, int v2, int v3, int v4, int v5,
		int v6, int v7, int v8, int v9, int v10, int v11, boolean flag1, boolean flag2) {
		// Skipped when both v8 and v9 are zero. Otherwise every argument is concatenated into the
		// name, with the booleans as true or false.
		if (v9 == 0 && v8 == 0) {
			return;
		}
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("") + pageName +
					Strings.decrypt("") + v1 +
					Strings.decrypt("") + v2 +
					Strings.decrypt("") + v3 + Strings.decrypt("") + v4 +
					Strings.decrypt("") + v5 + Strings.decrypt("") + v6 +
					Strings.decrypt("") + v7 + Strings.decrypt("") + v8 +
					Strings.decrypt("") + v9 +
					Strings.decrypt("") + v10 +
					Strings.decrypt("") + v11 +
					Strings.decrypt("") + flag1 +
					Strings.decrypt("") + flag2;
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addTiming(String pageName, long duration) {
		try {
			if (!TextUtils.isEmpty(pageName)) {
				Analytics.getInstance().recordValue(Strings.decrypt(""), pageName);
			}
			// The duration is in milliseconds and is turned into whole seconds before bucketing.
			// For example, 45000 ms becomes 45, which falls between the 30 and 60 bounds. Zero or
			// negative durations are not recorded.
			if (duration > 0) {
				Analytics.getInstance().recordValue(Strings.decrypt(""),
					RangeFormatter.formatRange(
						duration / 1000L, 3L, 5L, 10L, 20L, 30L, 60L, 120L, 300L));
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Sent straight to Analytics as an event with one parameter, not queued.
	 */
	public void reportSimple(String name, String category) {
		try {
			env.isFreshInstall();
			String key = name + Strings.decrypt("");
			MiStatParams params = new MiStatParams();
			params.putString(Strings.decrypt(""), category);
			analytics.recordEvent(Strings.decrypt(""), key, params);
		} catch (Throwable ignored) {
		}
	}

	public void addEntry(String tag, String name, String value) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("") + tag +
					Strings.decrypt("") + name + Strings.decrypt("") + value;
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * With flush false, the item waits in queueItems until some later flushQueuedItems call.
	 */
	public void addItem(String name1, String name2, String value, int priority, boolean flush) {
		QueueItem item = new QueueItem();
		item.name = name1;
		item.value = value;
		item.label = name2;
		item.priority = priority;
		enqueue(item, flush);
	}

	public void addItem(String name1, String name2, String value, boolean flush) {
		// Uses priority 0.
		addItem(name1, name2, value, 0, flush);
	}

	public void addError(String urlString, Throwable error) {
		try {
			Uri uri = StatUrlParser.parse(urlString);
			if (uri == null) {
				return;
			}
			String ip = "";
			try {
				// Resolving the host may perform a DNS lookup on the calling thread. If it fails,
				// ip stays empty and the error is still reported.
				ip = InetAddress.getByName(uri.getHost()).getHostAddress();
			} catch (Throwable ignored) {
			}
			Entry entry = new Entry();
			// The name joins the scheme, host and path; the exception message is encoded into the
			// values.
			entry.name = Strings.decrypt("") + uri.getScheme()
					+ Strings.decrypt("")
					+ uri.getHost() + uri.getPath();
			entry.values = new String[]{
				Strings.decrypt(""), ip, Strings.decrypt(""), Uri.encode(error.getMessage())
			};
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void onChanged(AppConfig config) {
		// A config change retries both the main queues and the deferred pre-consent entries.
		scheduleFlush();
		schedulePrivacyFlush();
	}

	public void addBookEvent(BookItem book, int v1, int v2) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			// The timestamp is taken when the entry is built, not when it is uploaded.
			entry.values = new String[]{
				Strings.decrypt(""), book.getBookId(),
				Strings.decrypt(""), Uri.encode(book.getTitle()),
				Strings.decrypt(""),
				book.isLocalBook() ? Strings.decrypt("")
						: Strings.decrypt(""),
				Strings.decrypt(""), "" + v1,
				Strings.decrypt(""), "" + v2,
				Strings.decrypt(""),
				book.isCompleted() ? Strings.decrypt("")
						: Strings.decrypt(""),
				Strings.decrypt(""), "" + System.currentTimeMillis()
			};
			// The tracking info is reported once, then cleared
			if (!TextUtils.isEmpty(book.getTrackingInfo())) {
				entry.extra = Strings.decrypt("") + book.getTrackingInfo();
				// Clearing after copying keeps later events for the same book from repeating the
				// tracking info.
				book.setTrackingInfo("");
			}
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addBookDuration(BookItem book, long duration) {
		try {
			// Books that are not ready, or are temporary, are not measured.
			if (!book.isReady()) {
				return;
			}
			if (book.isTemporary()) {
				return;
			}
			String name = book.isLocalBook()
					? Strings.decrypt("")
					: Strings.decrypt("");
			// Local and other books use different metric names, with the same 1000 to 6000 bucket
			// bounds.
			analytics.recordValue(name, RangeFormatter.formatRange(duration,
				1000L, 2000L, 3000L, 4000L, 5000L, 6000L));
		} catch (Throwable ignored) {
		}
	}

	public void addBookTag(BookItem book, String tag) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			entry.values = new String[]{
				Strings.decrypt(""), book.getBookId(),
				Strings.decrypt(""), tag
			};
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addBookLink(BookItem book, String label, String v1, String v2) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			entry.values = new String[]{
				Strings.decrypt(""), book.getBookId(),
				Strings.decrypt(""), Uri.encode(label),
				Strings.decrypt(""), v1,
				Strings.decrypt(""), v2
			};
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void enqueue(QueueItem item, boolean flush) {
		try {
			// The item is added even when flush is false, so it goes out with the next flush that
			// runs.
			queueItems.add(item);
			if (flush) {
				flushQueuedItems();
			}
		} catch (Throwable ignored) {
		}
	}

	public void flushQueuedItems() {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				if (config.isEnabled() && privacy.isPrivacyAgreed()) {
					new SessionTask(TagHolder.tag) {
						@Override
						protected void onSessionSucceeded() {
						}

						@Override
						protected void onSessionFailed() {
						}

						@Override
						protected void onSessionTry() throws Exception {
							AccountSnapshot account = new AccountSnapshot(AccountManager.get().getAccount(AccountKind.class));
							StatUploader uploader = new StatUploader(this, account);
							while (!queueItems.isEmpty()) {
								// poll removes each item before it is reported, so an item whose
								// report throws is not retried, unlike the element-then-remove
								// order in scheduleFlush.
								uploader.reportItem(queueItems.poll());
							}
						}
					}.open();
				}
			}
		});
	}

	public void addParam(String value) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			entry.values = new String[]{
				Strings.decrypt(""), value
			};
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void reportSimpleAlt(String name, String category) {
		try {
			env.isFreshInstall();
			String key = name + Strings.decrypt("");
			MiStatParams params = new MiStatParams();
			params.putString(Strings.decrypt(""), category);
			analytics.recordEvent(Strings.decrypt(""), key, params);
		} catch (Throwable ignored) {
		}
	}

	public void addItemDefault(String name, String category, String id) {
		// Always flushes immediately, at priority 0.
		addItem(name, category, id, 0, true);
	}

	public void startTiming() {
		try {
			startTime = System.currentTimeMillis();
			boolean paid = false;
			try {
				// The flag is true only when the reading feature exists and has a book open; any
				// failure in the lookup leaves it false.
				ReadingFeature reader = AppState.get().queryFeature(ReadingFeature.class);
				if (reader != null) {
					paid = reader.getReadingBook() != null;
				}
			} catch (Throwable ignored) {
			}
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			entry.values = new String[]{
				Strings.decrypt(""), "" + startTime,
				Strings.decrypt(""), "" + paid
			};
			// Before consent the entry is held in pendingEntries, and it is uploaded by
			// schedulePrivacyFlush once consent exists.
			if (privacy.isPrivacyAgreed()) {
				entryQueue.add(entry);
				scheduleFlush();
			} else {
				pendingEntries.add(entry);
				schedulePrivacyFlush();
			}
		} catch (Throwable ignored) {
		}
	}

	public void addRaw(String str) {
		try {
			Entry entry = new Entry();
			entry.name = str;
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addListEntry(String name, String url, String status) {
		try {
			ArrayList<String> items = new ArrayList<>();
			items.add(Strings.decrypt(""));
			items.add(name);
			items.add(Strings.decrypt(""));
			items.add(Uri.encode(url));
			items.add(Strings.decrypt(""));
			items.add(status);
			items.add(Strings.decrypt(""));
			items.add(String.valueOf(System.currentTimeMillis()));
			// Alternating label and value strings go to arrayQueue, and scheduleFlush reports them
			// through reportFields.
			arrayQueue.add(items.toArray(new String[0]));
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void endTiming() {
		try {
			// startTime is never reset, so each later call measures from the same start.
			if (startTime < 0) {
				return;
			}
			long now = System.currentTimeMillis();
			boolean paid = false;
			try {
				ReadingFeature reader = AppState.get().queryFeature(ReadingFeature.class);
				if (reader != null) {
					paid = reader.getReadingBook() != null;
				}
			} catch (Throwable ignored) {
			}
			Entry entry = new Entry();
			entry.name = Strings.decrypt("");
			entry.values = new String[]{
				Strings.decrypt(""), "" + now,
				Strings.decrypt(""), "" + Math.max(0, now - startTime),
				Strings.decrypt(""), "" + paid
			};
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addFragment(String urlString) {
		try {
			Entry entry = new Entry();
			entry.name = Strings.decrypt("") +
					Uri.parse(urlString).getEncodedFragment();
			entryQueue.add(entry);
			scheduleFlush();
		} catch (Throwable ignored) {
		}
	}

	public void addDefault() {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				// The entry is built and queued on the UI thread.
				Entry entry = new Entry();
				entry.name = Strings.decrypt("");
				entry.values = new String[]{
					Strings.decrypt(""), Strings.decrypt("")
				};
				entryQueue.add(entry);
				scheduleFlush();
			}
		});
	}

	public void addEncoded(String str) {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				Entry entry = new Entry();
				entry.name = Strings.decrypt("");
				if (TextUtils.isEmpty(str)) {
					entry.values = new String[]{
						Strings.decrypt(""),
						Strings.decrypt("")
					};
				} else {
					// If encoding throws, values keep the Entry default empty array, and the entry
					// is still queued.
					try {
						entry.values = new String[]{
							Strings.decrypt(""),
							Strings.decrypt(""),
							Strings.decrypt(""),
							URLEncoder.encode(str, Strings.decrypt(""))
						};
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				entryQueue.add(entry);
				scheduleFlush();
			}
		});
	}

	public void markTimeA() {
		// The first positive time is kept and later calls are ignored; a result of 0 or less lets
		// the next call try again.
		if (timeA > 0) {
			return;
		}
		timeA = Logger.getInstance().getTime(Strings.decrypt(""));
	}

	public void markTimeB() {
		if (timeB > 0) {
			return;
		}
		timeB = Logger.getInstance().getTime(Strings.decrypt(""));
	}

	public void flushDurations() {
		try {
			// timeC is recorded even when the count check below returns early, so later calls do
			// nothing.
			if (timeC > 0) {
				return;
			}
			timeC = Logger.getInstance().getTime(Strings.decrypt(""));
			if (sessionCount < 3) {
				return;
			}
			if (lastPath.endsWith(Strings.decrypt(""))) {
				env.isFreshInstall();
				String name = useAlternate
						? Strings.decrypt("")
						: Strings.decrypt("");
				if (!TextUtils.isEmpty(name)) {
					// getTotalTime is timeA + (timeC - timeBase). For example, 800 + (2500 - 0) =
					// 3300, which falls between the 3000 and 4000 bounds.
					analytics.recordValue(name, RangeFormatter.formatRange(getTotalTime(),
						1000L, 2000L, 3000L, 4000L, 5000L, 6000L));
				}
			}
		} catch (Throwable ignored) {
		}
	}

	public long getTimeA() {
		return timeA;
	}

	public long getTimeB() {
		return timeB;
	}

	public long getTimeDiff() {
		// Equal to timeC until timeBase is set; both stay 0 before flushDurations runs.
		return timeC - timeBase;
	}

	public long getTotalTime() {
		return timeA + getTimeDiff();
	}
}
