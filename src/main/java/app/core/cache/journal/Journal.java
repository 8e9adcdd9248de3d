package app.core.cache.journal;

/** What a page cache is given to keep its times by (see app.privacy.storage.time.Clock). */
public interface Journal {
}
