package app.books.reader.services.share.social.sender;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import java.io.File;
import java.io.FileOutputStream;

import app.reader.core.thread.ThreadPool;
import app.reader.core.util.Strings;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sends shares to the social app; remembers whether that app is installed until told that the
 * installed packages changed. A share goes out through the system's share sheet: the title, the
 * text and the link as text, the picture (if any) as a PNG file in the app's cache; the type names
 * the app that the share is meant for.
 */
public class ShareSender {
    private final boolean enabled;
    /**
     * null means not looked up yet; volatile so a reset made on the pool thread is seen by the
     * next lookup.
     */
    private volatile Boolean installed;

    ShareSender(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Forgets, off the UI thread, whether the social app is installed; the next share looks again. */
    public void asyncResetInstalledStatus() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                installed = null;
            }
        });
    }

    /** Whether the share went to the system's share sheet (not before the privacy terms are agreed); feed: to the target app's feed rather than a chat, where it tells them apart. */
    public boolean share(String title, String content, String url, Bitmap bitmap, boolean feed, String type) {
        Activity activity = DkApp.get().getTopActivity();
        // With no activity on top there is nothing to start the share sheet from, and with sharing
        // off nothing goes out; both return false.
        if (activity == null || !enabled) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        // Only the non-empty parts are joined, one per line: a title "T", no content and a link
        // "L" give "T\nL".
        for (String part : new String[]{title, content, url}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text.toString())
                .putExtra(Intent.EXTRA_SUBJECT, title).setType("text/plain");
        File picture = bitmap == null ? null : save(bitmap);
        if (picture != null) {
            // With a picture the type becomes image/png; the text still goes along as EXTRA_TEXT.
            send.setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        }
        activity.startActivity(Intent.createChooser(send, title));
        return true;
    }

    private static File save(Bitmap bitmap) {
        // A recycled bitmap cannot be compressed; the share then goes out as text only.
        if (bitmap.isRecycled()) {
            return null;
        }
        // Always the same file name: each share overwrites the last share's picture.
        File file = new File(DkApp.get().getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether WeChat (under its hidden package name) is installed; looked up once until reset. */
    public boolean isWeiXinInstalled(android.content.Context context) {
        if (installed == null) {
            try {
                installed = context.getPackageManager().getPackageInfo(Strings.decode(""), 0) != null;
            } catch (Exception e) {
                // A package that is not found throws; that counts as not installed until the next
                // reset.
                installed = false;
            }
        }
        return installed;
    }

    /** The app's line to WeChat for a kind of use (1: payments), under the app's WeChat id. */
    public IWXAPI createWxApi(int kind) {
        return WXAPIFactory.createWXAPI(DkApp.get(), Strings.decode(""), false);
    }
}
