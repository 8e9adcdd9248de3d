/*
 * A convenience layer over SessionTask that executes a Request2 and turns the response into bytes,
 * a String, a JSONObject, a Bitmap or a file. The fetch* and downloadFile methods build a request
 * with a fixed method and the given URL and then read it. The read* methods consume a response the
 * caller already has. All text and JSON reading funnels through readBytes, which drains the
 * response into memory through writeTo.
 */
package app.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class HttpHelper {
    protected static final String TAG = HttpHelper.class.getName();
    protected final SessionTask client;

    public HttpHelper(SessionTask client) {
        assert (client != null);
        this.client = client;
    }

    /**
     * Returns null for null or empty input. Parts are split on an outer separator and then on an
     * inner one, and only parts with exactly two pieces are kept; a later duplicate key overwrites
     * an earlier one. Both separators are regular expressions, because String.split takes a regex,
     * and split drops trailing empty strings, so a part ending in the inner separator yields one
     * piece and is ignored.
     */
    public static HashMap<String, String> parseQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        Log.d(TAG, Strings.decode("") + query);
        String[] splitArray = query.split(Strings.decode(""));
        HashMap<String, String> map = new HashMap<>();
        if (splitArray != null && splitArray.length > 0) {
            for (String part : splitArray) {
                String[] keyValues = part.split(Strings.decode(""));
                if (keyValues != null && keyValues.length == 2) {
                    map.put(keyValues[0], keyValues[1]);
                }
            }
        }
        return map;
    }

    public JSONObject readJson(HttpResponse response) throws Exception {
        // Uses a fixed charset; readJsonWithCharset lets the caller choose one. Both throw
        // JSONException when the text is not a JSON object.
        String content = readString(response, Strings.decode(""));
        return new JSONObject(content);
    }

    public JSONObject readJsonWithCharset(HttpResponse response, String charset) throws Exception {
        String content = readString(response, charset);
        return new JSONObject(content);
    }

    public HttpResponse execute(Request2 request) throws Exception {
        return this.client.execute(request);
    }

    public boolean downloadFile(String url, File file, boolean overwrite) throws Exception {
        // When overwrite is false, an existing file counts as success without any network call.
        if (!overwrite && file.exists()) {
            return true;
        }
        return execute(new RequestBuilder().setMethod(Strings.decode(""))
                           .setUrl(url).build()).writeToFile(file) >= 0L;
    }

    public Bitmap fetchBitmap(String url) throws Exception {
        HttpResponse response = execute(new RequestBuilder().setMethod(Strings.decode(""))
                                                .setUrl(url).build());
        InputStream inputStream = response.openStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false, the bitmap keeps its encoded pixel size; inDensity only marks the
        // density the bitmap reports.
        options.inDensity = 480;
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return bitmap;
    }

    public String readString(HttpResponse response, String charset) throws Exception {
        return new String(readBytes(response), charset);
    }

    public byte[] readBytes(HttpResponse response) throws Exception {
        // Pre-sizes the buffer from the content length and uses 2048 when the length is 0 or
        // unknown (-1). The buffer grows as needed either way.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
                response.getLength() > 0 ? response.getLength() : 2048);
        response.writeTo(outputStream);
        return outputStream.toByteArray();
    }

    public JSONObject fetchJson(String url) throws Exception {
        String content = fetchString(url);
        return new JSONObject(content);
    }

    public String fetchString(String url) throws Exception {
        return new String(fetchBytes(url), Strings.decode(""));
    }

    public byte[] fetchBytes(String url) throws Exception {
        HttpResponse response = execute(new RequestBuilder().setMethod(Strings.decode(""))
                                                .setUrl(url).build());
        return readBytes(response);
    }
}
