/*
 * Wraps signed requests to a remote file service for one user and one cloud id. Each public method
 * formats a URL with the cloud id, fills a sorted parameter map, and sends it through getJson or
 * postJson, which add the identity entries and pass the auth token through addAuthParams. The JSON
 * reply goes to ApiResponse.parse with an anonymous parser whose parseResult turns the response
 * code and data object into one of the nested result holders. Code 0 fills the payload, and in the
 * methods that check for it, code 50010 fills a RetryDelay instead.
 */
package app.cloud.files.api;

import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.http.ApiResponse;
import app.cloud.files.sync.remote.FileEntry;
import app.cloud.files.sync.remote.FileInfo;
import app.cloud.files.sync.remote.MarketUrls;
import app.cloud.files.sync.remote.PageAnnotation;
import app.cloud.files.sync.remote.PageContent;
import app.cloud.files.sync.remote.PageLink;

/**
 * The three fields are set only by the constructor and are read by every request and by the
 * parsers, which pass userId and cloudId into each FileEntry they build.
 */
public class AccountCloudClient {

    /**
     * Only the token's authToken string is read, in addAuthParams.
     */
    private ExtendedAuthToken authToken;
    private String userId;
    private String cloudId;

    public AccountCloudClient(String userId, ExtendedAuthToken authToken, String cloudId) {
        this.userId = userId;
        this.authToken = authToken;
        this.cloudId = cloudId;
    }

    /**
     * Builds the second map handed to Request.secureGet or securePost, holding the user id and the
     * token string under two decoded keys, separate from the request parameters.
     */
    private static Map<String, String> addAuthParams(String userId, ExtendedAuthToken authToken, Map<String, String> map) {
        // Every caller here passes null, so each request gets a fresh HashMap; a non-null map
        // would be changed in place and returned.
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(Strings.decode(""), userId);
        map.put(Strings.decode(""), authToken.authToken);
        return map;
    }

    /**
     * Adds the user id and cloud id to the caller's map in place, sends a signed GET, and parses
     * the reply text as a JSON object, so a reply that is not JSON throws JSONException.
     */
    private JSONObject getJson(String url, Map<String, String> map, int i) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        // Callers here always pass a TreeMap, so parameters stay ordered by key.
        if (map == null) {
            map = new TreeMap<>();
        }
        map.put(Strings.decode(""), userId);
        map.put(Strings.decode(""), cloudId);
        // Callers pass -1 to leave this entry out, and 0 is left out too; for example i = 3 adds
        // the string 3 under its decoded key.
        if (i > 0) {
            map.put(Strings.decode(""), Integer.toString(i));
        }
        return new JSONObject(Request.secureGet(url, map, addAuthParams(userId, authToken, null)));
    }

    /**
     * Uses the same parameter rules as getJson but sends with Request.securePost, so GET and POST
     * calls carry the same identity entries.
     */
    private JSONObject postJson(String url, Map<String, String> map, int i) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        if (map == null) {
            map = new TreeMap<>();
        }
        map.put(Strings.decode(""), userId);
        map.put(Strings.decode(""), cloudId);
        if (i > 0) {
            map.put(Strings.decode(""), Integer.toString(i));
        }
        return new JSONObject(Request.securePost(url, map, addAuthParams(userId, authToken, null)));
    }

    /**
     * Sends a GET with no parameters of its own and no count entry.
     */
    public ApiResponse fetchInfo() throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        return ApiResponse.parse(getJson(String.format(Strings.decode(""), new Object[]{cloudId}), new TreeMap(), -1), new ApiResponse.ResponseParser(false) {
            // Declares the concrete result type; the parse override below only forwards to it so
            // ApiResponse gets this holder back.
            public SingleResult parseResult(JSONObject root, int code, JSONObject data) throws JSONException {
                SingleResult singleResult = new SingleResult();
                // Any non-zero code yields a holder with a null item rather than an exception.
                if (code == 0) {
                    singleResult.item = new PageLink(data);
                } else {
                    singleResult.item = null;
                }
                return singleResult;
            }

            @Override
            public Object parse(JSONObject root, int code, JSONObject data) throws JSONException {
                return parseResult(root, code, data);
            }
        });
    }

    /**
     * Posts the path and, on code 0, builds a FileEntry located in the path's parent directory.
     */
    public ApiResponse fetchParentFile(final String path) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        String url = String.format(Strings.decode(""), new Object[]{cloudId});
        Map<String, String> params = new TreeMap<>();
        params.put(Strings.decode(""), path);
        return ApiResponse.parse(postJson(url, params, -1), new ApiResponse.ResponseParser(false) {
            public FileResult parseResult(JSONObject root, int code, JSONObject data) throws JSONException {
                FileResult fileResult = new FileResult();
                if (code == 0) {
                    // For example, path /books/a.epub gives /books; a bare name with no separator
                    // gives a null parent. getJSONObject throws JSONException if the data lacks
                    // the decoded key.
                    FileEntry fileEntry = new FileEntry(userId, cloudId, new File(path).getParent(), data.getJSONObject(Strings.decode("")));
                    fileResult.file = fileEntry;
                } else {
                    fileResult.file = null;
                }
                return fileResult;
            }

            @Override
            public Object parse(JSONObject root, int code, JSONObject data) throws JSONException {
                return parseResult(root, code, data);
            }
        });
    }

    /**
     * The id goes both into the URL and into the parameters, and i is passed on as the optional
     * count entry.
     */
    public ApiResponse fetchItem(String id, int i) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        String url = String.format(Strings.decode(""), new Object[]{cloudId, id});
        Map<String, String> params = new TreeMap<>();
        params.put(Strings.decode(""), id);
        return ApiResponse.parse(getJson(url, params, i), new ApiResponse.ResponseParser(false) {
            public ItemOrRetryResult parseResult(JSONObject root, int code, JSONObject data) throws JSONException {
                ItemOrRetryResult itemOrRetryResult = new ItemOrRetryResult();
                if (code == 0) {
                    // On success the whole data object becomes the PageAnnotation; on failure the
                    // file is null and the retry delay is filled only for code 50010.
                    itemOrRetryResult.file = new PageAnnotation(data);
                    itemOrRetryResult.retryDelay = null;
                } else {
                    itemOrRetryResult.file = null;
                    // a 50010 response carries a retry delay
                    if (code == 50010) {
                        itemOrRetryResult.retryDelay = new RetryDelay(data);
                    } else {
                        itemOrRetryResult.retryDelay = null;
                    }
                }
                return itemOrRetryResult;
            }

            @Override
            public Object parse(JSONObject root, int code, JSONObject data) throws JSONException {
                return parseResult(root, code, data);
            }
        });
    }

    /**
     * Lists entries under path, sending i and j as decimal strings; the count entry is left out.
     */
    public ApiResponse listItems(String id, final String path, int i, int j) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        String url = String.format(Strings.decode(""), new Object[]{cloudId, id});
        Map<String, String> params = new TreeMap<>();
        params.put(Strings.decode(""), id);
        params.put(Strings.decode(""), String.valueOf(i));
        params.put(Strings.decode(""), String.valueOf(j));
        return ApiResponse.parse(getJson(url, params, -1), new ApiResponse.ResponseParser(false) {
            public ListResult parseResult(JSONObject root, int code, JSONObject data) throws JSONException {
                ListResult listResult = new ListResult();
                if (code == 0) {
                    // optJSONArray gives null instead of throwing when the array key is absent.
                    listResult.items = FileEntry.fromJsonArray(userId, cloudId, path, data.optJSONArray(Strings.decode("")));
                } else {
                    // A failed call yields an empty list, not null, so callers can iterate without
                    // a null check.
                    listResult.items = new ArrayList<>();
                }
                return listResult;
            }

            @Override
            public Object parse(JSONObject root, int code, JSONObject data) throws JSONException {
                return parseResult(root, code, data);
            }
        });
    }

    /**
     * Posts the id and the market URLs' value as a string, forwarding i as the count entry. The
     * result has three outcomes: file on code 0, retry delay on 50010, both null otherwise.
     */
    public ApiResponse fetchFileOrRetry(String id, final String path, int i, MarketUrls marketUrls) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        String url = String.format(Strings.decode(""), new Object[]{cloudId});
        Map<String, String> params = new TreeMap<>();
        params.put(Strings.decode(""), id);
        // A null marketUrls or a null value throws NullPointerException before any request is
        // sent.
        params.put(Strings.decode(""), marketUrls.getValue().toString());
        return ApiResponse.parse(postJson(url, params, i), new ApiResponse.ResponseParser(false) {
            public FileOrRetryResult parseResult(JSONObject root, int code, JSONObject data) throws JSONException {
                FileOrRetryResult fileOrRetryResult = new FileOrRetryResult();
                if (code == 0) {
                    fileOrRetryResult.retryDelay = null;
                    fileOrRetryResult.file = new FileEntry(userId, cloudId, path, data.getJSONObject(Strings.decode("")));
                } else if (code == 50010) {
                    fileOrRetryResult.retryDelay = new RetryDelay(data);
                    fileOrRetryResult.file = null;
                } else {
                    fileOrRetryResult.retryDelay = null;
                    fileOrRetryResult.file = null;
                }
                return fileOrRetryResult;
            }

            @Override
            public Object parse(JSONObject root, int code, JSONObject data) throws JSONException {
                return parseResult(root, code, data);
            }
        });
    }

    /**
     * Posts id, both values and the page content. On code 0 the reply is read either as a FileInfo
     * or as a FileEntry, depending on whether the data holds a decoded key.
     */
    public ApiResponse fetchOrCreate(String id, final String path, String value, String otherValue, int i, PageContent pageContent) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        String url = String.format(Strings.decode(""), new Object[]{cloudId});
        Map<String, String> params = new TreeMap<>();
        params.put(Strings.decode(""), id);
        params.put(Strings.decode(""), value);
        params.put(Strings.decode(""), otherValue);
        params.put(Strings.decode(""), pageContent.getValue().toString());
        return ApiResponse.parse(postJson(url, params, i), new ApiResponse.ResponseParser(false) {
            public ConditionalResult parseResult(JSONObject root, int code, JSONObject data) throws JSONException {
                ConditionalResult conditionalResult = new ConditionalResult();
                if (code == 0) {
                    // If the data has the key, exists is false and the whole data object becomes
                    // the FileInfo; if it lacks the key, exists is true and a nested object under
                    // another decoded key becomes the FileEntry.
                    conditionalResult.exists = !data.has(Strings.decode(""));
                    if (!conditionalResult.exists) {
                        conditionalResult.info = new FileInfo(data);
                        conditionalResult.file = null;
                    } else {
                        conditionalResult.info = null;
                        conditionalResult.file = new FileEntry(userId, cloudId, path, data.getJSONObject(Strings.decode("")));
                    }
                    conditionalResult.retryDelay = null;
                } else {
                    // A failure resets every field, so a caller that sees exists false must check
                    // retryDelay and info to tell failure from a FileInfo reply.
                    conditionalResult.exists = false;
                    conditionalResult.info = null;
                    conditionalResult.file = null;
                    if (code == 50010) {
                        conditionalResult.retryDelay = new RetryDelay(data);
                    } else {
                        conditionalResult.retryDelay = null;
                    }
                }
                return conditionalResult;
            }

            @Override
            public Object parse(JSONObject root, int code, JSONObject data) throws JSONException {
                return parseResult(root, code, data);
            }
        });
    }

    /**
     * Sends all ids in one post with the flag as true or false, and parses with the shared
     * NULL_PARSER instead of a result holder.
     */
    public ApiResponse batchSetState(List list, boolean state) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        String url = String.format(Strings.decode(""), new Object[]{cloudId});
        Map<String, String> params = new TreeMap<>();
        // TextUtils.join calls toString on each element with the decoded separator between them;
        // an empty list sends an empty string.
        params.put(Strings.decode(""), TextUtils.join(Strings.decode(""), list));
        params.put(Strings.decode(""), Boolean.toString(state));
        return ApiResponse.parse(postJson(url, params, -1), ApiResponse.NULL_PARSER);
    }

    /**
     * Mirrors fetchParentFile but adds a fixed decoded parameter and wraps the entry in a
     * FolderResult.
     */
    public ApiResponse fetchParentFolder(final String path) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        String url = String.format(Strings.decode(""), new Object[]{cloudId});
        Map<String, String> params = new TreeMap<>();
        params.put(Strings.decode(""), Strings.decode(""));
        params.put(Strings.decode(""), path);
        return ApiResponse.parse(postJson(url, params, -1), new ApiResponse.ResponseParser(false) {
            public FolderResult parseResult(JSONObject root, int code, JSONObject data) throws JSONException {
                FolderResult folderResult = new FolderResult();
                if (code == 0) {
                    // The entry is placed in the parent directory of path, as in fetchParentFile.
                    FileEntry fileEntry = new FileEntry(userId, cloudId, new File(path).getParent(), data.getJSONObject(Strings.decode("")));
                    folderResult.file = fileEntry;
                } else {
                    folderResult.file = null;
                }
                return folderResult;
            }

            @Override
            public Object parse(JSONObject root, int code, JSONObject data) throws JSONException {
                return parseResult(root, code, data);
            }
        });
    }

    /**
     * Delay read from the response; stays 10 when the response has none.
     */
    public static class RetryDelay {
        /**
         * Replaced by the long read under a decoded key; getLong throws when the key is missing or
         * not numeric, and the empty catch keeps the default.
         */
        private long delayMillis = 10;
        private JSONObject json;

        public RetryDelay(JSONObject json) {
            this.json = json;
            try {
                this.delayMillis = json.getLong(Strings.decode(""));
            } catch (JSONException e) {
            }
        }

        public long getDelayMillis() {
            return this.delayMillis;
        }
    }

    /**
     * Filled by fetchItem; at most one of the two fields is non-null.
     */
    public static class ItemOrRetryResult {
        public PageAnnotation file;
        public RetryDelay retryDelay;
    }

    /**
     * Filled by fetchInfo; item is null on any non-zero code.
     */
    public static class SingleResult {
        public PageLink item;
    }

    /**
     * Filled by listItems; items is an empty list on failure.
     */
    public static class ListResult {
        public ArrayList<FileEntry> items;
    }

    /**
     * Filled by fetchFileOrRetry; at most one of file and retryDelay is set.
     */
    public static class FileOrRetryResult {
        public FileEntry file;
        public RetryDelay retryDelay;
    }

    /**
     * Filled by fetchOrCreate; at most one of info, file and retryDelay is non-null.
     */
    public static class ConditionalResult {
        public boolean exists;
        public FileInfo info;
        public FileEntry file;
        public RetryDelay retryDelay;
    }
}
