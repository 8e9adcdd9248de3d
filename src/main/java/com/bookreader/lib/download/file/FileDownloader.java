package com.bookreader.lib.download.file;

import java.util.ArrayList;
import java.util.List;

import com.duokan.core.sys.NameValuePair;

/** How a chapter's file is fetched: tries, time limits, extra headers, who may cancel it and who hears its progress. */
public class FileDownloader {
    /**
     * Public defaults, meant to be changed before the download starts.
     */
    public int maxRetries = 2;
    public int connectTimeout = 15000;
    public int readTimeout = 30000;
    public final List<NameValuePair<String>> headers = new ArrayList<>();
    /**
     * Package-private so that StreamCopier reads them. Null means the download is never cancelled,
     * or that progress is not reported.
     */
    StreamCopier.CancelCheck cancelCheck;
    StreamCopier.ProgressCallback progressCallback;

    public void setCancelCheck(StreamCopier.CancelCheck cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    public void setProgressCallback(StreamCopier.ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }
}
