package app.ebook.common.storage;

/** Told whether the storage that downloads go to can be written. */
public interface DownloadCallback {
    /**
     * DownloadStore.ensureWritable calls exactly one of these, once, on every path.
     */
    void onSuccess();

    void onFail();
}
