package app.privacy.storage.time;

import app.core.cache.journal.Journal;

/** The time source that a file store hands to its page caches; the system clock. */
public class Clock implements Journal {
}
