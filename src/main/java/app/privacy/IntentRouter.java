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

import app.ebook.core.async.ThreadPool;
import app.ebook.core.host.ManagedActivity;
import app.ebook.core.util.StringUtils;
import app.ebook.reader.domain.bookshelf.BookItem;
import app.book.model.CloudBookDownloader;
import app.ebook.reader.domain.store.StoreLinks;
import app.ebook.reader.text.StringDecoder;

public class IntentRouter {
    private ContentController contentController;
    private ManagedActivity activity;

    public IntentRouter(ContentController controller) {
        this.contentController = controller;
    }

    private IntentRouter(ManagedActivity host) {
        this.activity = host;
    }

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
        String type = null;
        try {
            type = primary.getQueryParameter(key);
        } catch (Throwable ignore) {

        }

        if (TextUtils.isEmpty(type)) {
            try {
                type = fallback.getQueryParameter(key);
            } catch (Throwable ignore) {

            }
        }

        return type;
    }

    public static Map<String, String> parseDeepLink(Uri uri) {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        Map<String, String> result = new HashMap<>();
        try {
            if (TextUtils.isEmpty(scheme) ||
                    (!TextUtils.equals(scheme, StringDecoder.decode("")) &&
                            !TextUtils.equals(scheme, StringDecoder.decode("")) &&
                            !TextUtils.equals(scheme, StringDecoder.decode("")))) {
                return result;
            }

            String type = uri.getQueryParameter(StringDecoder.decode(""));
            String shortlink = uri.getQueryParameter(StringDecoder.decode(""));
            result.put(StringDecoder.decode(""), type);
            result.put(StringDecoder.decode(""), shortlink);

            if (TextUtils.equals(scheme, StringDecoder.decode(""))) {
                result.put(StringDecoder.decode(""), uri.toString());
                String lastSegment = uri.getLastPathSegment();

                if (Boolean.valueOf(shortlink) && TextUtils.equals(
                        uri.getHost(), StringDecoder.decode(""))
                        && !TextUtils.isEmpty(lastSegment)) {
                    if (lastSegment.equals(StringDecoder.decode(""))) {
                        result.put(StringDecoder.decode(""), "");
                    } else if (!TextUtils.isEmpty(lastSegment)) {
                        result.put(StringDecoder.decode(""), lastSegment);
                    }
                } else if (
                        TextUtils.equals(
                                uri.getHost(),
                                StringDecoder.decode(""))
                                || TextUtils.equals(
                                uri.getHost(),
                                StringDecoder.decode(""))) {
                    String newUrl = uri.toString().replaceFirst(
                            String.format(StringDecoder.decode(""), uri.getHost()),
                            uri.getHost() + StringDecoder.decode(""));
                    result.put(StringDecoder.decode(""), newUrl);
                    if (Boolean.valueOf(shortlink)) {
                        result.put(StringDecoder.decode(""), newUrl);
                    }
                }
                return result;
            }

            Matcher itemMatcher = Pattern.compile(StringDecoder.decode(""))
                    .matcher(path);
            if (itemMatcher.find()) {
                result.put(StringDecoder.decode(""),
                        StringDecoder.decode("")
                        + itemMatcher.group(1));
                if (Boolean.valueOf(shortlink)) {
                    result.put(StringDecoder.decode(""),
                            StoreLinks.getInstance()
                            .getItemUrl(StringDecoder.decode(""), 1, itemMatcher.group(1),
                            TextUtils.isEmpty(type) ? StringDecoder.decode("")
                            : type));
                }
                return result;
            }
            Matcher bookMatcher = Pattern.compile(StringDecoder.decode(""))
                    .matcher(path);
            if (bookMatcher.find()) {
                result.put(StringDecoder.decode(""),
                        StringDecoder.decode("")
                        + bookMatcher.group(1));
                if (Boolean.valueOf(shortlink)) {
                    result.put(StringDecoder.decode(""),
                            StoreLinks.getInstance()
                            .getBookUrl(bookMatcher.group(1),
                            TextUtils.isEmpty(type) ? StringDecoder.decode("")
                            : type));
                }
                return result;
            }
            if (Pattern.compile(StringDecoder.decode("")).matcher(path).find()) {
                result.put(StringDecoder.decode(""),
                        StringDecoder.decode(""));
                return result;
            }
            Matcher pageMatcher = Pattern.compile(StringDecoder.decode(""))
                    .matcher(path);
            if (pageMatcher.find()) {
                result.put(StringDecoder.decode(""),
                        StringDecoder.decode("")
                        + pageMatcher.group(1));
                return result;
            }
            if (path.contains(StringDecoder.decode(""))) {
                String target = uri.getQueryParameter(StringDecoder.decode(""));
                if (!TextUtils.isEmpty(target)) {
                    String targetPath = Uri.parse(target).getPath();
                    Matcher targetMatcher = Pattern.compile(StringDecoder.decode(""))
                            .matcher(targetPath);
                    if (targetMatcher.find() && isKnownType(targetMatcher.group(1))) {
                        result.put(StringDecoder.decode(""),
                                StringDecoder.decode("")
                                + targetMatcher.group(1));
                        return result;
                    }
                    String targetType = "";
                    String targetId = "";
                    Uri targetUri = Uri.parse(target);
                    try {
                        if (targetUri.getEncodedQuery() != null) {
                            targetType = targetUri.getQueryParameter(StringDecoder.decode(""));
                            targetId = targetUri.getQueryParameter(StringDecoder.decode(""));
                        } else {
                            // Without a query the parameters are read from the fragment of the outer uri
                            String encodedFragment = uri.getEncodedFragment();
                            Uri fragmentQuery = null;
                            if (!TextUtils.isEmpty(encodedFragment)) {
                                String[] parts = encodedFragment.split(StringDecoder.decodeRegex(""));
                                Uri fragmentUri = Uri.parse(StringDecoder.decode("") + parts[0]);
                                if (parts.length > 1) {
                                    fragmentQuery = Uri.parse(StringDecoder.decode("") + parts[1]);
                                }
                                targetType = firstQueryParameter(fragmentQuery, fragmentUri, StringDecoder.decode(""));
                                targetId = firstQueryParameter(fragmentQuery, fragmentUri, StringDecoder.decode(""));
                            }
                        }
                    } catch (Throwable ignore) {

                    }
                    if (String.valueOf(9).equals(targetType) && !TextUtils.isEmpty(targetId)) {
                        result.put(StringDecoder.decode(""),
                                StringDecoder.decode("")
                                + targetId);
                        return result;
                    }
                }
            }
            result.put(StringDecoder.decode(""), uri.toString());
            if (Boolean.valueOf(shortlink)) {
                result.put(StringDecoder.decode(""), uri.toString());
            }
            return result;
        } catch (Throwable thr) {

        }

        return new HashMap<>();
    }

    private static boolean isKnownType(String type) {
        // Selects the candidate by hash code and confirms it with equals
        int index;
        switch (type.hashCode()) {
            case -862855404:
                if (type.equals(StringDecoder.decode(""))) {
                    index = 3;
                    break;
                }
                index = -1;
                break;
            case -235365105:
                if (type.equals(StringDecoder.decode(""))) {
                    index = 2;
                    break;
                }
                index = -1;
                break;
            case 3029737:
                if (type.equals(StringDecoder.decode(""))) {
                    index = 1;
                    break;
                }
                index = -1;
                break;
            case 93166550:
                if (type.equals(StringDecoder.decode(""))) {
                    index = 0;
                    break;
                }
                index = -1;
                break;
            case 94843483:
                if (type.equals(StringDecoder.decode(""))) {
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

    public boolean route(final Intent intent) {
        if (null != this.activity && null != intent) {
            final String action = intent.getAction();
            final Uri data = intent.getData();
            if (data == null) {
                return false;
            }
            final Map<String, String> params =
                    parseDeepLink(data);
            final boolean fromStat = StringUtils.matches(
                    data.toString(), StringDecoder.decode(""),
                    StringDecoder.decode(""))
                    && TextUtils.equals(intent.getAction(),
                    StringDecoder.decode(""));
            if (!params.containsKey(
                    StringDecoder.decode(""))
                    && !fromStat) {
                if (TextUtils.equals(action,
                        StringDecoder.decode("")) ||
                        TextUtils.isEmpty(action)) {
                    String path = params.get(StringDecoder.decode(""));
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
            ThreadPool.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            final boolean quitOnBack = intent.getBooleanExtra(
                                    StringDecoder.decode(""), false);
                            if (fromStat) {
                                Cursor c = null;
                                String realPath = null;
                                try {
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                                && ReaderEnv.get().onMiui()) {
                                            c = DkApp.get().getContentResolver().query(
                                                    data, new String[]{StringDecoder.decode("")}, null, null, null);
                                            if (null != c && c.moveToFirst()) {
                                                realPath = c.getString(c.getColumnIndex(
                                                        StringDecoder.decode("")));
                                            }
                                        }
                                    } catch (Throwable ignore) {

                                    } finally {
                                        if (null != c) {
                                            c.close();
                                        }
                                    }
                                    final BookItem item = CloudBookDownloader.getInstance().getBookForFile(
                                            new File(TextUtils.isEmpty(realPath) ? data.getPath() : realPath));
                                    DkApp.get().runWhenAppReady(new Runnable() {
                                        @Override
                                        public void run() {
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
                                        ContentController controller = BookDocument.create(IntentRouter.this.activity,
                                                params.get(StringDecoder.decode("")));
                                        if (null != controller) {
                                            controller.setQuitOnBack(quitOnBack);
                                        }
                                        IntentRouter.this.activity.setContentController(controller);
                                    }
                                });
                            }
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


    public boolean route(final String url) {
        if (contentController.getActivity() instanceof ReaderActivity) {
            return false;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(DkApp.get(),
                AppConfig.get().getMainActivityClass()));
        intent.setAction(StringDecoder.decode(""));
        intent.setData(Uri.parse(url));
        contentController.getActivity().startActivity(intent);
        contentController.getActivity().finish();
        return true;
    }

}
