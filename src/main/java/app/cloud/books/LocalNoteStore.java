/*
 * Per-account cache of BookNote items plus one ReadingNoteInfo record, built on BaseCache with the
 * BookNoteSerializer and named from a prefix and the account uuid. Callers create one per
 * operation and call migrateVersion before reading, so stored data is converted first.
 */
package app.cloud.books;

import android.text.TextUtils;

import java.util.Collection;

import app.reader.core.util.Strings;
import app.cache.db.BaseCache;
import app.cache.db.CacheModels.UpgradeCallback;
import app.cache.db.CacheType;
import app.login.core.AccountSnapshot;

class LocalNoteStore extends BaseCache {
    private final AccountSnapshot account;

    public LocalNoteStore(AccountSnapshot accountSnapshot) {
        super(Strings.toDbPrefix("") + accountSnapshot.uuid, CacheType.NOTE, new CloudNoteManager.BookNoteSerializer(), 0);
        this.account = accountSnapshot;
    }

    public CloudNoteManager.ReadingNoteInfo getReadingInfo() {
        CloudNoteManager.ReadingNoteInfo readingNoteInfo = (CloudNoteManager.ReadingNoteInfo) super.queryInfo();
        // Info with no account uuid is stamped with this store's account and saved, so later reads
        // return it unchanged.
        if (TextUtils.isEmpty(readingNoteInfo.mAccountUuid)) {
            readingNoteInfo.mAccountUuid = this.account.uuid;
            readingNoteInfo.mAccountName = this.account.name;
            updateInfo(readingNoteInfo);
        }
        return readingNoteInfo;
    }

    public void migrateVersion() {
        upgradeVersion(3, new UpgradeCallback() {
            @Override
            public void onUpgrade(int i) {
                // Data below version 1 is wiped with its info; newer data is rewritten through the
                // serializer and its total marked -1.
                if (i < 1) {
                    clearItems();
                    updateInfo(null);
                    return;
                }
                Collection<BookNote> queryItems = queryItems();
                replaceWithItems(queryItems);
                CloudNoteManager.ReadingNoteInfo readingInfo = getReadingInfo();
                // Forces the total to be recounted on the next sync.
                readingInfo.mReadingNoteCount = -1;
                updateInfo(readingInfo);
            }
        });
    }

    @Override
    public Object queryInfo() {
        return getReadingInfo();
    }
}
