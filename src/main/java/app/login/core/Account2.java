/*
 * Persists a login account in two stores: the account's type, params and name go in a row of `db`,
 * and an encrypted copy of `toJson0()` goes in `metaDb`, keyed by that row's id. Subclasses supply
 * those values and receive restored data through `onRestored`. `restoreFromDb` reads the last row
 * for the account's type and decrypts its metadata with a key derived from the app name. If that
 * fails, it retries with a device-id key and then re-saves. `saveOrUpdate` finds or creates the
 * row and writes both stores. Both databases are touched only while holding the `db` lock, and
 * `rowId` is the state they share.
 */
package app.login.core;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.duokan.reader.ReaderEnv;
import com.xiaomi.micloudsdk.request.Request;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

import app.reader.core.util.Strings;
import app.privacy.common.Logger.Database;

public abstract class Account2 implements LoadCallback {
    protected final DbProvider provider;
    protected final Database db;
    protected final Database metaDb;

    /**
     * A value of -1 means no stored row is known yet. `insertRecord` expects it negative, and
     * `saveOrUpdate` updates in place once it is zero or more.
     */
    private long rowId = -1;

    public Account2(DbProvider provider) {
        this.provider = provider;
        db = this.provider.getDb();
        metaDb = this.provider.getMetaDb();
    }

    /**
     * Encrypts the string's default-charset bytes with the app-name key and hex-encodes the
     * result, so the output is twice the cipher output's length in characters. A null input
     * throws.
     */
    public static String encrypt(String pwd) throws Exception {
        return toHex(encryptWithKey(getAppKey(), pwd.getBytes()));
    }

    /**
     * Null gives an empty string rather than throwing. Each byte becomes two characters, high
     * nibble first.
     */
    public static String toHex(byte[] data) {
        if (data == null)
            return "";
        StringBuffer res = new StringBuffer(data.length* 2);
        for (int i = 0; i < data.length; i++) {
            appendHex(res, data[i]);
        }
        return res.toString();
    }

    /**
     * The key and cipher names come from `Strings.decode` and must match those in `decryptWithKey`
     * for saved values to decrypt.
     */
    private static byte[] encryptWithKey(byte[] rawKey, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, Strings.decode(""));
        Cipher cipher = Cipher.getInstance(Strings.decode(""));

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    public static String decrypt(String enc) throws Exception {
        return decryptString(getAppKey(), enc);
    }

    private static byte[] decryptWithKey(byte[] rawKey, byte[] enc) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, Strings.decode(""));
        Cipher cipher = Cipher.getInstance(Strings.decode(""));
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(enc);
    }

    /**
     * Uses the device-id key instead of the app-name key. Here it is called only as the fallback
     * in `restoreFromDb`.
     */
    public static String decryptWithDeviceId(String enc) throws Exception {
        return decryptString(deriveKey(ReaderEnv.get().getDeviceId()), enc);
    }

    /**
     * Hashes the id's bytes into a key. If the digest were shorter than 16 bytes, `Arrays.copyOf`
     * would pad it with zeros.
     */
    private static byte[] deriveKey(String devId) throws Exception {
        byte[] devIdBytes = devId.getBytes(Strings.decode(""));
        byte[] digest = MessageDigest.getInstance(Strings.decode("")).digest(devIdBytes);
        // the key is the first 16 bytes of the digest
        byte[] keyBytes = Arrays.copyOf(digest, 16);

        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, Strings.decode(""));
        // `getEncoded` returns the 16 key bytes, so the spec only packages them.
        return skeySpec.getEncoded();
    }

    /**
     * This is the reverse of `encrypt`: hex to bytes, decrypt, then decode with the platform
     * default charset, which is the one `encrypt` used.
     */
    private static String decryptString(byte[] rawKey, String enc) throws Exception {
        byte[] result = decryptWithKey(rawKey, hexToBytes(enc));
        return new String(result);
    }

    /**
     * Each nibble indexes a decoded digit string. For the byte `0x3A`, positions 3 and 10 are
     * appended in that order. The mask keeps negative bytes in range 0 to 15.
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(Strings.decode("").charAt((b>>4)&0x0f)).append(Strings.decode("").charAt(b&0x0f));
    }

    private static byte[] getAppKey() throws Exception {
        return deriveKey(ReaderEnv.get().getAppName());
    }

    /**
     * Reads pairs of characters as base-16 values. For example, `"0aFF"` gives `{10, -1}` because
     * 255 narrows to -1. An odd trailing character is dropped, and a non-hex pair throws
     * `NumberFormatException`.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String hex = hexString.substring(i * 2, i * 2 + 2);
            bytes[i] = Integer.valueOf(hex, 16).byteValue();
        }
        return bytes;
    }

    public abstract void start(Activity activity, ResultCallback resultCallback);

    protected abstract void onRestored(String type, String accountName, String password);

    /**
     * Creates a new row, then its metadata row. Call it only while no row id is known.
     */
    private void insertRecord() {
        assert(rowId < 0);
        synchronized (db) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(Strings.decode(""), getType().name());
                values.put(Strings.decode(""), getParams().toString());
                values.put(Strings.decode(""), getAccountName());
                // The id returned by the insert becomes the key for the metadata row below.
                rowId = db.insert(Strings.decode(""),
                        null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            // This runs after the first transaction has ended, whatever its outcome, using
            // whatever `rowId` then holds.
            metaDb.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(Strings.decode(""), rowId);
                values.put(Strings.decode(""), encrypt(toJson0()));
                metaDb.insert(Strings.decode(""), null, values);
                metaDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                metaDb.endTransaction();
            }
        }
    }

    /**
     * Returns -1 until an insert, a restore or a lookup in `saveOrUpdate` sets it.
     */
    public long getRowId() {
        return rowId;
    }

    public abstract String getKey();

    public abstract boolean isEnabled();

    public abstract void execute(DoneCallback callback);

    /**
     * 当前账号的名称
     */
    public abstract String getAccountName();

    public abstract String getPath();

    public abstract DeviceBrand getType();

    public abstract AccountBase getParams();

    public abstract Map<String, String> getHeaders();

    public abstract Map<String, String> getFields();


    public abstract Request.RequestEnv getRequestEnv();

    /**
     * Loads the newest stored row for this account's type and passes its values to `onRestored`.
     * Errors are printed, and the cursors are always closed.
     */
    protected void restoreFromDb() {
        synchronized (db) {
            Cursor cursor = null;
            Cursor mCursor = null;
            String accountCache = null;
            try {
                DeviceBrand type = getType();
                cursor = db.rawQuery(String.format(Strings.decodeFormat(""),
                        Strings.decode(""),
                        Strings.decode(""),
                        type.name()), null);
                // An empty result counts as after-last, so nothing is restored.
                if (cursor != null && !cursor.isAfterLast()) {
                    cursor.moveToLast();
                    // The first column is taken as the row id used to find the metadata.
                    rowId = cursor.getLong(0);
                    accountCache = cursor.getString(cursor.getColumnIndex(Strings.decode("")));
                    String accountName = cursor.getString(cursor.getColumnIndex(Strings.decode("")));
                    mCursor = metaDb.rawQuery(String.format(Strings.decodeFormat(""),
                            Strings.decode(""),
                            Strings.decode(""),
                            rowId + ""), null);
                    // The last metadata row for that id wins if there are several.
                    if (mCursor.moveToLast()) {
                        String pwd = mCursor.getString(mCursor.getColumnIndex(Strings.decode("")));
                        // A throw from `decrypt` or from `onRestored` itself lands in the
                        // fallback, which may call `onRestored` a second time.
                        try {
                            onRestored(accountCache, accountName, decrypt(pwd));
                        } catch (Throwable t) {
                            // fall back to the device-id key
                            try {
                                pwd = decryptWithDeviceId(pwd);
                            } catch (Throwable t2) {
                                // keep the stored value
                            }
                            // Passes on either the device-id decryption or the raw stored value.
                            // The `saveOrUpdate` that follows re-enters the `db` lock, which Java
                            // allows, and re-encrypts with the app-name key.
                            onRestored(accountCache, accountName, pwd);
                            // write the record back with the current key
                            saveOrUpdate();
                        }
                    } else {
                        // A row with no metadata is restored with an empty string.
                        onRestored(accountCache, accountName, "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
    }

    /**
     * Writes the account, preferring an existing row. An unknown `rowId` is first looked up by
     * account name and type. A match means both stores are updated; no match leads to
     * `insertRecord`.
     */
    protected void saveOrUpdate() {
        synchronized (db) {
            if (rowId < 0) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(SQLiteQueryBuilder.buildQueryString(false, Strings.decode(""), null,
                            Strings.decode("") + " = ? AND " + Strings.decode("") + " = ?", null, null, null, null),
                            new String[]{getAccountName(), getType().name()});
                    // As in `restoreFromDb`, an empty cursor leaves `rowId` at -1, and with
                    // several matches the last one is used.
                    if (cursor != null && !cursor.isAfterLast()) {
                        cursor.moveToLast();
                        rowId = cursor.getLong(0);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (rowId >= 0) {
                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put(Strings.decode(""), getType().name());
                    values.put(Strings.decode(""), getParams().toString());
                    values.put(Strings.decode(""), getAccountName());
                    db.update(Strings.decode(""),
                            values, Strings.decode("") + rowId, null);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }

                metaDb.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put(Strings.decode(""), rowId);
                    values.put(Strings.decode(""), encrypt(toJson0()));
                    // If no metadata row was updated, one is inserted, so a row that lost its
                    // metadata gets it back.
                    if (metaDb.update(Strings.decode(""),
                            values, Strings.decode("") + rowId, null) <= 0) {
                        metaDb.insert(Strings.decode(""), null, values);
                    }

                    metaDb.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    metaDb.endTransaction();
                }
                // Returning here keeps `insertRecord` from running once a row exists, since it
                // expects `rowId` to be negative.
                return;
            }
            insertRecord();
        }
    }

    /**
     * Its output is what gets encrypted into the metadata store on each save.
     */
    protected abstract String toJson0() throws JSONException;

    public interface DoneCallback {
        void onDone(Account2 account2);
    }

    /** {@link DoneCallback} under the name that some callers give it. */
    public interface OnDoneListener extends DoneCallback {
    }

    /** How signing in ended: the package's {@link app.login.core.StatusCallback}. */
    public interface StatusCallback extends app.login.core.StatusCallback {
    }

    /**
     * Reports the account with either success or a failure reason.
     */
    public interface ResultCallback {
        void onSuccess(Account2 account2);
        void onFailure(Account2 account2, String reason);
    }
}
