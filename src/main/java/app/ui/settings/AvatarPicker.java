/*
 * Drives an avatar change from choice to upload. startUpload wraps the caller's callback and shows
 * a two-item action sheet, and the choice launches a camera or gallery activity whose result the
 * host activity passes to onActivityResult under one of three request codes. cropPhoto then either
 * launches an external crop activity that writes into photoPath or crops a centered square itself,
 * and both routes come back to onActivityResult with the crop code. After a successful crop, and
 * if the callback's shouldProceed returns true, fetchAuthToken gets a token through the account
 * facade and uploadAvatar sends the file, calling fetchAuthToken again after an authentication
 * failure. Each step reports through the shared callback field, so it must be set before any step
 * runs.
 */
package app.ui.settings;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import app.main.common.visibility.VisibilityCallback;
import app.reader.core.lifecycle.PayActivity;
import app.core.ui.scroll.AdEventSource;
import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;
import app.account.visibility.AccountHelper;
import app.account.visibility.AccountManagerFacade;
import app.graphics.bitmap.BitmapUtils;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.api.book.AppConfig;
import app.api.book.ApiConstants;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.SyncContext;
import account.api.AccountApi;
import app.reader.ui.widget.ActionSheet;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.ToastUtil;
import app.reader.res.AppResources.StringRes;

/**
 * One instance serves one activity; its request codes and temp path are fixed per instance, while
 * photoPath is replaced by each showAvatarOptions call.
 */
public class AvatarPicker{

    private final Activity activity;
    /**
     * The three codes come from ReaderUtils.nextId in the constructor, so onActivityResult can
     * tell the three launches apart.
     */
    private final int cameraRequestCode;
    private final int pickRequestCode;
    private final int cropRequestCode;
    /**
     * Fixed file the camera app writes to; it is separate from photoPath, which holds the cropped
     * image that gets uploaded.
     */
    private final String tempPhotoPath;
    /**
     * Null until showAvatarOptions runs; fetchAuthToken finishes with an empty message while it is
     * empty, so the options sheet must come first.
     */
    private String photoPath;
    /**
     * Replaced by showAvatarOptions and by fetchAuthToken; every later step reports through
     * whichever callback was set last.
     */
    AvatarCallback callback;

    public AvatarPicker(final Activity activity) {
        this.activity = activity;
        cameraRequestCode = ReaderUtils.nextId();
        pickRequestCode = ReaderUtils.nextId();
        cropRequestCode = ReaderUtils.nextId();
        tempPhotoPath = ReaderEnv.get().getTempDirectory().getAbsolutePath()
                + Strings.decode("");
    }

    /**
     * Returns without doing anything unless the activity is a PayActivity, because the visibility
     * check is obtained through that cast.
     */
    final void openCamera() {
        if (!(activity instanceof PayActivity)) {
            return;
        }
        AccountHelper.getInstance(((PayActivity) activity)).checkVisibility(new VisibilityCallback() {
            @Override
            public void onSuccess() {
                // The parent directory is created before the intent is sent, so the camera app has
                // a place to write the temp file.
                new File(tempPhotoPath).getParentFile().mkdirs();
                Intent intent = new Intent(Strings.decode(""));
                Uri uri = FileProvider.getUriForFile(activity,
                        DkApp.get().getAppProviderName(),
                        new File(tempPhotoPath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Strings.decode(""), uri);
                // When no app handles the intent, the unsupported message is sent as a non-empty
                // finish, which the startUpload wrapper shows as a toast.
                if (!ReaderUtils.isIntentAvailable(activity.getBaseContext(), intent)) {
                    callback.onFinished(activity.getString(StringRes.general__unsupported_intent));
                    return;
                }
                activity.startActivityForResult(intent, cameraRequestCode);
            }

            @Override
            public void onFail() {

            }
        });
    }

    /**
     * onSessionTry does the network work, then onSessionSucceeded or onSessionFailed reports
     * through the callback.
     */
    private void uploadAvatar(final String token) {
        final File file = new File(photoPath);
        new SessionTask(ApiConstants.SESSION_CONFIG) {
            // Set only when uploadAvatar returns; a statusCode of zero is treated as accepted.
            private ValueHolder mResult = null;
            // Makes onSessionFailed store the token and ask for a new one instead of reporting a
            // network error.
            private boolean authFailed = false;

            @Override
            protected void onSessionSucceeded() {
                if (mResult.statusCode == 0) {
                    // On success the account model takes the new path and is uploaded;
                    // callback.onCancel runs before that upload, so the caller's dialog closes
                    // without waiting for it.
                    SyncContext loginParams = AccountManager.getInstance().getAccountModel(SyncContext.class);
                    loginParams.setAvatarPath(photoPath);
                    callback.onCancel();
                    loginParams.upload(null, new Account2.ResultCallback() {
                        @Override
                        public void onSuccess(Account2 arg0) {

                        }

                        @Override
                        public void onFailure(Account2 arg0, String arg1) {

                        }
                    });
                } else {
                    // A nonzero status ends the flow with the server's reason text as the message.
                    callback.onFinished(mResult.reason);
                }
            }

            @Override
            protected void onSessionTry() throws Exception {
                // Remove every other file in the photo directory before uploading
                File tmp = file.getParentFile();
                // Only the file about to be sent is kept, so photos from earlier attempts do not
                // build up in that directory.
                String tmpName = file.getName();
                String[] children = tmp.list();
                // list returns null when the parent cannot be listed, and the cleanup is then
                // skipped.
                if (children != null) {
                    for (String str : children) {
                        if (!str.equals(tmpName)) {
                            new File(tmp.getAbsolutePath() + Strings.decode("") + str).delete();
                        }
                    }
                }

                AccountApi api = new AccountApi(this);
                ExtendedAuthToken.parse(token);
                try {
                    mResult = api.uploadAvatar(photoPath);
                } catch (AuthenticationFailureException ex) {
                    authFailed = true;
                    throw ex;
                }
            }

            @Override
            protected void onSessionFailed() {
                if (authFailed) {
                    AccountManagerFacade accountHelper = AccountHelper.getInstance(DkApp.get()
                            .getApplicationContext());
                    // The rejected token goes to the facade before fetchAuthToken starts a new
                    // token and upload round.
                    accountHelper.setServiceToken(Strings.decode(""), token);
                    fetchAuthToken(callback);
                } else {
                    callback.onFinished(activity.getString(StringRes.general__shared__network_error));
                }
            }

        }.open();
    }

    /**
     * Needs no visibility check or PayActivity; the chooser result comes back under
     * pickRequestCode.
     */
    final void openGallery() {
        Intent intent = new Intent(Strings.decode(""));
        intent.setType(Strings.decode(""));
        if (!ReaderUtils.isIntentAvailable(activity.getBaseContext(), intent)) {
            callback.onFinished(activity.getString(StringRes.general__unsupported_intent));
        } else {
            activity.startActivityForResult(Intent.createChooser(intent,
                    activity.getString(StringRes.personal__miaccount_profile_settings_view__choose_one_photo)),
                    pickRequestCode);
        }
    }



    private Uri fileToUri(File file) {
        return FileProvider.getUriForFile(activity,
                DkApp.get().getAppProviderName(),
                file);
    }

    /**
     * A null URI ends the flow with the cannot-access message; otherwise the crop result is
     * written into photoPath, either by an external activity or by saveCroppedBitmap.
     */
    private void cropPhoto(Uri data) {
        if (data == null) {
            callback.onFinished(activity.getString(StringRes.personal__miaccount_profile_settings_view__cannot_access_photo));
            return;
        }
        File tmp = new File(photoPath);
        tmp.getParentFile().mkdirs();

        Intent intent = new Intent(Strings.decode(""));
        intent.setDataAndType(data, Strings.decode(""));
        intent.putExtra(Strings.decode(""), Strings.decode(""));
        intent.putExtra(Strings.decode(""), 1);
        intent.putExtra(Strings.decode(""), 1);
        intent.putExtra(Strings.decode(""), 720);
        intent.putExtra(Strings.decode(""), 720);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Strings.decode(""), fileToUri(tmp));
        intent.putExtra(Strings.decode(""), Strings.decode(""));
        // Every activity that can take the intent gets read and write grants on the output URI, so
        // whichever one runs can write into this app's file.
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : list) {
            String packageName = resInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, fileToUri(tmp),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        boolean handle = false;
        // Only the first resolved activity is checked; if its package or the device model matches
        // the listed values, the external crop is skipped and the in-app crop runs.
        if (!list.isEmpty()) {
            String resolvedPack = list.get(0).activityInfo.packageName;
            String model = Build.MODEL;
            String product = Build.PRODUCT;
            if (resolvedPack.contains(Strings.decode("")) || resolvedPack.contains(Strings.decode(""))
                    || model.equalsIgnoreCase(Strings.decode(""))
                    || model.equalsIgnoreCase(Strings.decode(""))) {
                handle = false;
            } else {
                handle = true;
                activity.startActivityForResult(intent, cropRequestCode);
            }
        }
        // No usable crop activity: crop the picture here instead
        if (!handle) {
            Cursor cursor = null;
            try {
                String uriPath;
                File srcFile;
                // The source path is read from a content query column when the scheme matches;
                // otherwise the URI is turned into a File path.
                if (data.getScheme().equals(Strings.decode(""))) {
                    cursor = activity.getContentResolver().query(data, null, null, null, null);
                    cursor.moveToFirst();
                    uriPath = cursor.getString(cursor.getColumnIndexOrThrow(Strings.decode("")));
                } else {
                    srcFile = new File(new URI(data.toString()));
                    uriPath = srcFile.getPath();
                }

                Context context = activity;
                saveCroppedBitmap(context, uriPath, tmp, 720);

                // Both outcomes come back to onActivityResult with the crop code, so the in-app
                // crop ends the same way as the external one; IOException, URISyntaxException and
                // OutOfMemoryError all become a cancel.
                onActivityResult(cropRequestCode, Activity.RESULT_OK, null);
            } catch (IOException e) {
                onActivityResult(cropRequestCode, Activity.RESULT_CANCELED, null);
            } catch (OutOfMemoryError ex) {
                onActivityResult(cropRequestCode, Activity.RESULT_CANCELED, null);
            } catch (URISyntaxException e) {
                onActivityResult(cropRequestCode, Activity.RESULT_CANCELED, null);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Decodes a bitmap sampled near size by size, scales its largest centered square onto a size
     * by size ARGB_8888 canvas, and writes the result as PNG, which ignores the quality argument
     * 0.
     */
    private boolean saveCroppedBitmap(Context context, String uri, File res, int size)
            throws IOException {
        Bitmap bitmap = BitmapUtils.decodeSampledFile(context, uri, size, size);
        Bitmap output = BitmapUtils.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final Paint paint = new Paint();
        Rect src = null;
        // For 1000 by 600, delta is 200 and the source is 200,0 to 800,600, a 600-pixel square;
        // 600 by 1000 gives 0,200 to 600,800, and equal sides take the else branch with delta 0.
        if (w > h) {
            final int delta = (w - h) / 2;
            src = new Rect(delta, 0, (w + h) / 2, h);
        } else {
            final int delta = (h - w) / 2;
            src = new Rect(0, delta, w, (h + w) / 2);
        }
        canvas.drawBitmap(bitmap, src, new Rect(0, 0, size, size), paint);
        // The stream overwrites whatever res held, and the method returns the result of compress.
        if (!res.exists()) {
            res.createNewFile();
        }
        FileOutputStream out = new FileOutputStream(res);
        boolean compressed = output.compress(Bitmap.CompressFormat.PNG, 0, out);
        out.close();
        return compressed;
    }

    /**
     * Sets the callback and a new timestamped photoPath before the sheet opens, so each attempt
     * crops into its own file.
     */
    private void showAvatarOptions(final AvatarCallback callback) {
        this.callback = callback;

        File cacheDir = ReaderEnv.get().getTempDirectory();
        photoPath = cacheDir.getAbsolutePath() + Strings.decode("") +
                System.currentTimeMillis() + Strings.decode("");
        ActionSheet sheet = new ActionSheet(activity);
        sheet.setTitle(StringRes.personal__miaccount_profile_settings_view__change_avatar);
        sheet.addItem(StringRes.personal__miaccount_profile_settings_view__take_photo);
        sheet.addItem(StringRes.personal__miaccount_profile_settings_view__pick_photo);

        sheet.setOnSelectListener(new ActionSheet.OnSelectListener() {
                                      @Override
                                      public void onSelect(int position) {
                                          // Position 0 is the first item added, take photo, and 1
                                          // is pick photo; any other position does nothing.
                                          if (position == 0) {
                                              openCamera();
                                          } else if (position == 1) {
                                              openGallery();
                                          }
                                      }
                                  }
        );
        sheet.open(new AdEventSource.OnCancelListener() {
            @Override
            public void onCancel(AdEventSource dialog) {
                // Dismissing the sheet finishes with an empty message, which the startUpload
                // wrapper passes on without a toast.
                AvatarPicker.this.callback.onFinished("");
            }
        });
    }

    /**
     * Request codes that match none of the three are ignored, and any result other than RESULT_OK
     * finishes with an empty message.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cameraRequestCode) {
            if (resultCode != Activity.RESULT_OK) {
                callback.onFinished("");
                return;
            }
            File file = new File(tempPhotoPath);
            // If the camera wrote the temp file, it is cropped through a provider URI; otherwise
            // the URI from the result intent is used.
            if (file.isFile()) {
                cropPhoto(FileProvider.getUriForFile(activity.getApplicationContext(),
                        DkApp.get().getAppProviderName(),
                        file));
            } else {
                cropPhoto(data.getData());
            }
        } else if (requestCode == pickRequestCode) {
            if (resultCode != Activity.RESULT_OK) {
                callback.onFinished("");
                return;
            }
            cropPhoto(data.getData());
        } else if (requestCode == cropRequestCode) {
            if (resultCode != Activity.RESULT_OK) {
                callback.onFinished("");
                return;
            }
            // In the startUpload wrapper, shouldProceed shows the uploading dialog before it asks
            // the caller.
            if (callback.shouldProceed()) {
                fetchAuthToken(callback);
            }
        }
    }

    /**
     * Ties a progress dialog to the upload: shouldProceed opens it, and onFinished and onCancel
     * close it before passing the call on.
     */
    public void startUpload(final AvatarCallback callback) {
        showAvatarOptions(new AvatarCallback() {
            // Set to null after it is dismissed, so a later finish or cancel does not dismiss it a
            // second time.
            ProgressDialog2 dialog = null;

            @Override
            public void onFinished(String msg) {
                if(dialog != null){
                    dialog.dismiss();
                    dialog = null;
                }
                // Only non-empty messages are shown as a toast; empty ones mark a quiet end but
                // are still passed on.
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
                callback.onFinished(msg);
            }

            @Override
            public boolean shouldProceed() {
                dialog = new ProgressDialog2(activity);
                // Back and outside touches cannot close the dialog, so only the callbacks below
                // end it.
                dialog.setCancelOnBack(false);
                dialog.setCancelOnTouchOutside(false);
                dialog.setMessage(activity.getString(StringRes.personal__miaccount_profile_settings_view__uploading_avatar));
                dialog.show();
                return callback.shouldProceed();
            }

            @Override
            public void onCancel() {
                if(dialog != null){
                    dialog.dismiss();
                    dialog = null;
                }
                callback.onCancel();
            }
        });
    }

    /**
     * Public so onSessionFailed can start a retry; it replaces the stored callback and, with no
     * photoPath, finishes at once with an empty message.
     */
    public void fetchAuthToken(AvatarCallback callback) {
        this.callback = callback;
        if (TextUtils.isEmpty(photoPath)) {
            this.callback.onFinished("");
            return;
        }
        final AccountManagerFacade facade = AccountHelper.getInstance(DkApp.get()
                .getApplicationContext());
        facade.getAccount(new AccountManagerFacade.AccountListener() {
            @Override
            public void onAccount(Account account) {
                // The token is read from the returned bundle and passed to uploadAvatar; any
                // exception finishes with the network error text when the network is down, and
                // otherwise with an empty message.
                facade.addAccount(account, Strings.decode(""), null, activity, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        String result = "";
                        try {
                            Bundle bundle = future.getResult();
                            result = bundle.getString(Strings.decode(""));

                            uploadAvatar(result);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            result = "";
                            if (!AppConfig.getInstance().isNetworkAvailable()) {
                                result = DkApp.get().getApplicationContext().getResources()
                                        .getString(StringRes.general__shared__network_error);

                            }
                            AvatarPicker.this.callback.onFinished(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * onFinished gets an empty string for quiet endings or a message to show; shouldProceed
     * decides whether the token fetch runs after cropping; onCancel is called when the upload
     * succeeds.
     */
    public interface AvatarCallback{

        void onFinished(String successValue);

        boolean shouldProceed();

        void onCancel();

    }
}
