/*
 * Collects request fields through chained setters and produces a Request2, which reads the
 * package-private fields directly. build fills in defaults: an empty HashMap for headers, an empty
 * LinkedList for params and a fixed default method. The URL, body, file and tag stay null unless
 * set. There is no header setter, so headers come only from the copy constructor or the empty
 * default.
 */
package app.http;

import com.duokan.core.sys.NameValuePair;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.reader.core.util.Strings;

public class RequestBuilder {
    String                method;
    String                url;
    Map<String, List<String>> headers;
    List<NameValuePair<String>> params;
    byte[]                body;
    File                  file;
    String                tag;

    public RequestBuilder() {
    }

    /**
     * Copies references only, so the headers map and params list are shared with the source
     * request.
     */
    public RequestBuilder(Request2 request2) {
        this.method = request2.method;
        this.url = request2.url;
        this.headers = request2.headers;
        this.params = request2.params;
        this.body = request2.body;
        this.file = request2.getFile();
        this.tag = request2.getTag();
    }

    public RequestBuilder setFile(File file) {
        this.file = file;
        return this;
    }

    public RequestBuilder setMethod(String method) {
        this.method = method;
        return this;
    }

    public RequestBuilder setParams(List<NameValuePair<String>> params) {
        this.params = params;
        return this;
    }

    public RequestBuilder setBody(byte[] body) {
        this.body = body;
        return this;
    }

    /**
     * Defaults are written into the builder's own fields. Repeated build calls therefore produce
     * requests that share one headers map and one params list.
     */
    public Request2 build() {
        if (this.headers == null) {
            this.headers = new HashMap<String, List<String>>();
        }

        if (this.params == null) {
            this.params = new LinkedList<NameValuePair<String>>();
        }
        if (this.method == null) {
            this.method = Strings.decode("");
        }
        return new Request2(this);
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }
}
