/*
 * Describes one HTTP request: method, URL, headers, form params, raw body, upload file and tag.
 * Instances are made only by RequestBuilder.build, which fills in defaults, so headers and params
 * are never null. The field references are final, but the headers map stays mutable through
 * addHeader and setHeader. toBuilder hands the same map and params list to a new builder, so edits
 * made through either one show up in the other.
 */
package app.http;

import com.duokan.core.sys.NameValuePair;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Request2 {
    final String          method;
    final String          url;
    final Map<String, List<String>> headers;
    final List<NameValuePair<String>> params;
    final byte[]          body;
    private final File    file;
    private final String  tag;

    Request2(app.http.RequestBuilder requestBuilder) {
        this.method = requestBuilder.method;
        this.url = requestBuilder.url;
        this.headers = requestBuilder.headers;
        this.params = requestBuilder.params;
        this.body = requestBuilder.body;
        this.file = requestBuilder.file;
        this.tag = requestBuilder.tag;
    }

    public String getMethod() {
        return this.method;
    }

    /**
     * Returns null when no header of that name has been added.
     */
    public List<String> getHeaderValues(String name) {
        return this.headers.get(name);
    }

    /**
     * Appends to the existing values for the name, creating the list the first time, so repeated
     * calls build a multi-value header. connect later joins these values into one line.
     */
    public synchronized void addHeader(String name, String value) {
        List<String> values = this.headers.get(name);
        if (values == null) {
            values = new LinkedList<String>();
            this.headers.put(name, values);
        }

        values.add(value);
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Replaces every existing value for the name with this single value.
     */
    public void setHeader(String name, String value) {
        List<String> values = new LinkedList<String>();
        values.add(value);
        this.headers.put(name, values);
    }

    /**
     * The builder receives the same headers map and params list, not copies.
     */
    public RequestBuilder toBuilder() {
        return new RequestBuilder(this);
    }

    public List<NameValuePair<String>> getParams() {
        return params;
    }

    public byte[] getBody() {
        return this.body;
    }

    public File getFile() {
        return file;
    }

    public String getTag() {
        return tag;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /** The builder under the name that callers give it. */
    public static class RequestBuilder extends app.http.RequestBuilder {
        public RequestBuilder() {
        }

        public RequestBuilder(Request2 request2) {
            super(request2);
        }
    }
}
