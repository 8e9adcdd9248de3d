package com.duokan.reader.common.async.work;

import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.SessionItem;

/** A session of an item's work: {@link SessionItem} for items of one kind. */
public interface IAsyncWorkProgressListener<T extends Item> extends SessionItem {
}
