/*
 * Chains setters on one ItemRecord and returns that same object from build(), so a builder wrapped
 * around an existing record edits it in place.
 */
package app.base.main.features.analytics.auto.records;

import app.sync.records.ItemRecord;

/**
 * Builds an auto-log record, from nothing or from a view's record.
 */
public class RecordBuilder {
    private final ItemRecord record;

    public RecordBuilder() {
        this(new ItemRecord());
    }

    public RecordBuilder(ItemRecord record) {
        this.record = record;
    }

    public RecordBuilder withType(String type) {
        record.type = type;
        return this;
    }

    public RecordBuilder withName(String name) {
        record.name = name;
        return this;
    }

    public RecordBuilder withAlias(String alias) {
        record.alias = alias;
        return this;
    }

    public RecordBuilder withData(String json) {
        record.mergeData(json);
        return this;
    }

    public ItemRecord build() {
        // No copy is made, so later builder calls still change the returned record.
        return record;
    }
}
