/*
 * Routes incoming intents and urls to reader content. parseDeepLink turns a uri into a string map:
 * it checks the scheme, then tries a series of path patterns in order and returns at the first
 * match. route(Intent) either opens a book directly from that map or queues the work on
 * ThreadPool, with runWhenAppReady callbacks that set a controller and then start the reader
 * activity if none was set. route(String) instead relaunches the main activity with the url as its
 * data. Each instance serves one entry point: the ContentController constructor backs
 * route(String), and the ManagedActivity one backs route(Intent).
 */
package app.privacy;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.reader.core.thread.ThreadPool;
import app.ebook.core.host.ManagedActivity;
import app.ebook.core.util.StringUtils;
import app.api.book.AppConfig;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.ebook.reader.domain.store.StoreLinks;
import app.reader.core.util.Strings;

public class IntentRouter {
    /**
     * Set only by the public constructor; route(String) reads it.
     */
    private ContentController contentController;
    /**
     * Set only through create(ManagedActivity); route(Intent) returns false while it is null.
     */
    private ManagedActivity activity;

    public IntentRouter(ContentController controller) {
        this.contentController = controller;
    }

    private IntentRouter(ManagedActivity host) {
        this.activity = host;
    }

    /**
     * Launches the reader activity by explicit component with flags cleared to 0, then finishes
     * the current activity. It is called only from the last runWhenAppReady callback in
     * route(Intent), when no controller ended up set.
     */
    private void startReaderActivity() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(DkApp.get(), DkApp.get().getReaderActivityClass()));
        intent.setFlags(0);
        activity.startActivity(intent);
        activity.finish();
    }

    public static IntentRouter create(ContentController controller) {
        return new IntentRouter(controller);
    }

    public static IntentRouter create(ManagedActivity host) {
        return new IntentRouter(host);
    }

    // Reads the parameter from the first uri, falling back to the second one when it is empty.
    private static String firstQueryParameter(Uri primary,
            Uri fallback, String key) {
        // Exceptions from either lookup are swallowed, including the NullPointerException from a
        // null primary uri and the UnsupportedOperationException getQueryParameter throws for an
        // opaque uri. parseDeepLink passes a null primary when the fragment has no second part.
        String type = null;
        try {
            type = primary.getQueryParameter(key);
        } catch (Throwable ignore) {

        }

        // An empty primary value counts as missing. If the fallback then returns null the result
        // is null, but if the fallback throws the empty primary value is returned.
        if (TextUtils.isEmpty(type)) {
            try {
                type = fallback.getQueryParameter(key);
            } catch (Throwable ignore) {

            }
        }

        return type;
    }

    /**
     * The uri must be non-null, since getScheme and getPath run before the try. Any failure inside
     * the try returns a fresh empty map and discards entries already put. An empty or unaccepted
     * scheme also returns an empty map.
     */
    public static Map<String, String> parseDeepLink(Uri uri) {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        Map<String, String> result = new HashMap<>();
        try {
            // The empty test comes first, so a relative uri with no scheme returns at once;
            // otherwise the scheme must equal one of three decoded constants.
            if (TextUtils.isEmpty(scheme) ||
                    (!TextUtils.equals(scheme, Strings.decode("")) &&
                            !TextUtils.equals(scheme, Strings.decode("")) &&
                            !TextUtils.equals(scheme, Strings.decode("")))) {
                return result;
            }

            // These two raw query values are stored before any branching, so every map returned
            // normally after this point holds them, possibly as null values.
            String type = uri.getQueryParameter(Strings.decode(""));
            String shortlink = uri.getQueryParameter(Strings.decode(""));
            result.put(Strings.decode(""), type);
            result.put(Strings.decode(""), shortlink);

            // One scheme is handled entirely here and never reaches the path patterns: the full
            // uri string is recorded, then the host decides whether a short-link segment or a
            // rewritten url is added.
            if (TextUtils.equals(scheme, Strings.decode(""))) {
                result.put(Strings.decode(""), uri.toString());
                String lastSegment = uri.getLastPathSegment();

                // Boolean.valueOf is true only for the text "true" in any case, so an absent or
                // other shortlink value skips this branch.
                if (Boolean.valueOf(shortlink) && TextUtils.equals(
                        uri.getHost(), Strings.decode(""))
                        && !TextUtils.isEmpty(lastSegment)) {
                    // A last segment equal to one decoded constant is stored as an empty string
                    // instead of as itself.
                    if (lastSegment.equals(Strings.decode(""))) {
                        result.put(Strings.decode(""), "");
                    } else if (!TextUtils.isEmpty(lastSegment)) {
                        result.put(Strings.decode(""), lastSegment);
                    }
                } else if (
                        TextUtils.equals(
                                uri.getHost(),
                                Strings.decode(""))
                                || TextUtils.equals(
                                uri.getHost(),
                                Strings.decode(""))) {
                    // replaceFirst treats its first argument as a regular expression built by
                    // formatting the host into a decoded template. Only the first match is
                    // rewritten to the host plus a decoded suffix.
                    String newUrl = uri.toString().replaceFirst(
                            String.format(Strings.decode(""), uri.getHost()),
                            uri.getHost() + Strings.decode(""));
                    result.put(Strings.decode(""), newUrl);
                    // For short links the rewritten url is stored a second time under another key.
                    if (Boolean.valueOf(shortlink)) {
                        result.put(Strings.decode(""), newUrl);
                    }
                }
                return result;
            }

            // The first pattern that finds a match wins, so reordering these blocks changes the
            // result for a path that matches several. find() accepts a match anywhere in the path.
            // An opaque uri has a null path, which makes matcher throw, so the method returns an
            // empty map.
            Matcher itemMatcher = Pattern.compile(Strings.decode(""))
                    .matcher(path);
            if (itemMatcher.find()) {
                result.put(Strings.decode(""),
                        Strings.decode("")
                        + itemMatcher.group(1));
                // For short links the store url is built from the matched id and the type
                // parameter, with a decoded default when type is empty.
                if (Boolean.valueOf(shortlink)) {
                    result.put(Strings.decode(""),
                            StoreLinks.getInstance()
                            .getItemUrl(Strings.decode(""), 1, itemMatcher.group(1),
                            TextUtils.isEmpty(type) ? Strings.decode("")
                            : type));
                }
                return result;
            }
            Matcher bookMatcher = Pattern.compile(Strings.decode(""))
                    .matcher(path);
            if (bookMatcher.find()) {
                result.put(Strings.decode(""),
                        Strings.decode("")
                        + bookMatcher.group(1));
                if (Boolean.valueOf(shortlink)) {
                    result.put(Strings.decode(""),
                            StoreLinks.getInstance()
                            .getBookUrl(bookMatcher.group(1),
                            TextUtils.isEmpty(type) ? Strings.decode("")
                            : type));
                }
                return result;
            }
            // This pattern only tests for a match; it captures nothing and records a constant
            // value.
            if (Pattern.compile(Strings.decode("")).matcher(path).find()) {
                result.put(Strings.decode(""),
                        Strings.decode(""));
                return result;
            }
            Matcher pageMatcher = Pattern.compile(Strings.decode(""))
                    .matcher(path);
            if (pageMatcher.find()) {
                result.put(Strings.decode(""),
                        Strings.decode("")
                        + pageMatcher.group(1));
                return result;
            }
            // Paths containing a decoded marker may carry a nested url in a query parameter. The
            // nested url's path is matched first, and it returns here only when group 1 passes
            // isKnownType.
            if (path.contains(Strings.decode(""))) {
                String target = uri.getQueryParameter(Strings.decode(""));
                if (!TextUtils.isEmpty(target)) {
                    String targetPath = Uri.parse(target).getPath();
                    Matcher targetMatcher = Pattern.compile(Strings.decode(""))
                            .matcher(targetPath);
                    if (targetMatcher.find() && isKnownType(targetMatcher.group(1))) {
                        result.put(Strings.decode(""),
                                Strings.decode("")
                                + targetMatcher.group(1));
                        return result;
                    }
                    // These stay empty if parsing below throws, which makes the final type check
                    // fail and fall through to the generic result.
                    String targetType = "";
                    String targetId = "";
                    Uri targetUri = Uri.parse(target);
                    try {
                        // A nested url with its own query supplies type and id directly; otherwise
                        // both come from the outer uri's fragment.
                        if (targetUri.getEncodedQuery() != null) {
                            targetType = targetUri.getQueryParameter(Strings.decode(""));
                            targetId = targetUri.getQueryParameter(Strings.decode(""));
                        } else {
                            // Without a query the parameters are read from the fragment of the outer uri
                            String encodedFragment = uri.getEncodedFragment();
                            Uri fragmentQuery = null;
                            if (!TextUtils.isEmpty(encodedFragment)) {
                                // The first part of the split fragment becomes the fallback uri
                                // and the second, when present, the primary one. A fragment
                                // without the separator leaves the primary null, so
                                // firstQueryParameter reads from the first part.
                                String[] parts = encodedFragment.split(Strings.decodeRegex(""));
                                Uri fragmentUri = Uri.parse(Strings.decode("") + parts[0]);
                                if (parts.length > 1) {
                                    fragmentQuery = Uri.parse(Strings.decode("") + parts[1]);
                                }
                                targetType = firstQueryParameter(fragmentQuery, fragmentUri, Strings.decode(""));
                                targetId = firstQueryParameter(fragmentQuery, fragmentUri, Strings.decode(""));
                            }
                        }
                    } catch (Throwable ignore) {

                    }
                    // Only a target type equal to the text "9" with a non-empty id is routed here;
                    // anything else falls through to the generic result.
                    if (String.valueOf(9).equals(targetType) && !TextUtils.isEmpty(targetId)) {
                        result.put(Strings.decode(""),
                                Strings.decode("")
                                + targetId);
                        return result;
                    }
                }
            }
            // Reached by every accepted-scheme uri that no branch above returned for: the whole
            // uri string is stored, and for short links stored again under a second key.
            result.put(Strings.decode(""), uri.toString());
            if (Boolean.valueOf(shortlink)) {
                result.put(Strings.decode(""), uri.toString());
            }
            return result;
        } catch (Throwable thr) {

        }

        return new HashMap<>();
    }

    /**
     * Tests type against five decoded constants. The hash switch narrows to one candidate and
     * equals confirms it, so a different string with a colliding hash still gets -1. Indexes 0 to
     * 4 all return true. A null type throws NullPointerException, which parseDeepLink's catch
     * turns into an empty map.
     */
    private static boolean isKnownType(String type) {
        // Selects the candidate by hash code and confirms it with equals
        int index;
        switch (type.hashCode()) {
            case -862855404:
                if (type.equals(Strings.decode(""))) {
                    index = 3;
                    break;
                }
                index = -1;
                break;
            case -235365105:
                if (type.equals(Strings.decode(""))) {
                    index = 2;
                    break;
                }
                index = -1;
                break;
            case 3029737:
                if (type.equals(Strings.decode(""))) {
                    index = 1;
                    break;
                }
                index = -1;
                break;
            case 93166550:
                if (type.equals(Strings.decode(""))) {
                    index = 0;
                    break;
                }
                index = -1;
                break;
            case 94843483:
                if (type.equals(Strings.decode(""))) {
                    index = 4;
                    break;
                }
                index = -1;
                break;
            default:
                index = -1;
                break;
        }
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns false with no side effects when there is no activity, intent or data uri. The queued
     * path returns true as soon as work is submitted, before any controller is set.
     */
    public boolean route(final Intent intent) {
        if (null != this.activity && null != intent) {
            final String action = intent.getAction();
            final Uri data = intent.getData();
            if (data == null) {
                return false;
            }
            final Map<String, String> params =
                    parseDeepLink(data);
            // fromStat needs both the data-string check and an exact match of the intent action.
            final boolean fromStat = StringUtils.matches(
                    data.toString(), Strings.decode(""),
                    Strings.decode(""))
                    && TextUtils.equals(intent.getAction(),
                    Strings.decode(""));
            // When the decoded key is absent and the intent is not fromStat, it is handled
            // synchronously. Only a matching action or no action proceeds, and only a non-empty
            // stored path opens a BookDocument; every other case returns false.
            if (!params.containsKey(
                    Strings.decode(""))
                    && !fromStat) {
                if (TextUtils.equals(action,
                        Strings.decode("")) ||
                        TextUtils.isEmpty(action)) {
                    String path = params.get(Strings.decode(""));
                    if (!TextUtils.isEmpty(path)) {
                        final BookDocument controller = BookDocument.create(this.activity,
                                Uri.parse(path));
                        this.activity.setContentController(controller);
                    } else {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            // All remaining cases return true at once. The lookup runs on ThreadPool, and the
            // activity is changed only inside runWhenAppReady callbacks.
            ThreadPool.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Defaults to false when the extra is absent.
                            final boolean quitOnBack = intent.getBooleanExtra(
                                    Strings.decode(""), false);
                            if (fromStat) {
                                Cursor c = null;
                                String realPath = null;
                                try {
                                    try {
                                        // Only on API 24 or later, and when ReaderEnv reports
                                        // MIUI, is the content resolver asked for a path column.
                                        // Failures there are ignored, and an opened cursor is
                                        // closed in finally.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                                && ReaderEnv.get().onMiui()) {
                                            c = DkApp.get().getContentResolver().query(
                                                    data, new String[]{Strings.decode("")}, null, null, null);
                                            if (null != c && c.moveToFirst()) {
                                                realPath = c.getString(c.getColumnIndex(
                                                        Strings.decode("")));
                                            }
                                        }
                                    } catch (Throwable ignore) {

                                    } finally {
                                        if (null != c) {
                                            c.close();
                                        }
                                    }
                                    // Falls back to the uri's own path when the resolver gave
                                    // none, for example on older API levels or when the query
                                    // returned no row.
                                    final BookItem item = PageRange.getInstance().getBookForFile(
                                            new File(TextUtils.isEmpty(realPath) ? data.getPath() : realPath));
                                    DkApp.get().runWhenAppReady(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A file without a matching BookItem sets no
                                            // controller, leaving the check registered below to
                                            // start the reader activity.
                                            if (null != item) {
                                                ContentController controller = BookDocument.create(IntentRouter.this.activity,
                                                        item);
                                                controller.setQuitOnBack(quitOnBack);
                                                IntentRouter.this.activity.setContentController(controller);
                                            }
                                        }
                                    });
                                } catch (Throwable ignore) {

                                }
                            } else {
                                DkApp.get().runWhenAppReady(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The controller may be null here and is still set; the
                                        // later check then starts the reader activity.
                                        ContentController controller = BookDocument.create(IntentRouter.this.activity,
                                                params.get(Strings.decode("")));
                                        if (null != controller) {
                                            controller.setQuitOnBack(quitOnBack);
                                        }
                                        IntentRouter.this.activity.setContentController(controller);
                                    }
                                });
                            }
                            // Registered after the controller callback above, this one starts the
                            // reader activity when no controller ended up set. It is also
                            // registered when the fromStat lookup threw and no controller callback
                            // was queued.
                            DkApp.get().runWhenAppReady(new Runnable() {
                                @Override
                                public void run() {
                                    if (null == IntentRouter.this.activity.getContentController()) {
                                        startReaderActivity();
                                    }
                                }
                            });

                        }

                    });
            return true;
        }

        return false;
    }


    /**
     * Returns false when the current activity is already a ReaderActivity. Otherwise it starts the
     * main activity class with the url as data under a decoded action, finishes the current
     * activity, and returns true.
     */
    public boolean route(final String url) {
        if (contentController.getActivity() instanceof ReaderActivity) {
            return false;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(DkApp.get(),
                AppConfig.get().getMainActivityClass()));
        intent.setAction(Strings.decode(""));
        intent.setData(Uri.parse(url));
        contentController.getActivity().startActivity(intent);
        contentController.getActivity().finish();
        return true;
    }

}
