package app.main.core.net.http;

import java.util.ArrayList;
import java.util.List;

import com.duokan.core.sys.NameValuePair;

/**
 * How one file is fetched over HTTP: how often a failed fetch is tried again, the request's extra
 * headers, who hears the progress. {@link Options#download} runs it.
 */
public class FileDownloader {
    /**
     * 0 means a single try with no retries.
     */
    int retryCount = 0;
    final List<NameValuePair<String>> headers = new ArrayList<>();
    Options.ProgressCallback progress;
    Options.Extras extras;

    public FileDownloader setRetryCount(int retryCount) {
        // A negative count becomes 0, so the fetch is tried exactly once.
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    public FileDownloader setHeaders(List<NameValuePair<String>> headers) {
        // Replaces any headers set before; a null list throws NullPointerException.
        this.headers.clear();
        this.headers.addAll(headers);
        return this;
    }

    public FileDownloader setProgress(Options.ProgressCallback progress) {
        this.progress = progress;
        return this;
    }

    public FileDownloader setExtras(Options.Extras extras) {
        this.extras = extras;
        return this;
    }
}
