/*
 * Offers a text entry for the account signature, limited to 25 characters and prefilled with the
 * current profile signature. The validator rejects input that contains anything matched by a
 * decoded pattern; accepted text is rendered to an image and uploaded. The outcome is reported
 * through the entry's callback.
 */
package account.share;

import android.text.TextUtils;

import framework.page.PageHost;
import app.reader.core.util.Strings;
import app.login.core.AccountManager;
import app.login.core.SyncContext;
import com.zalratec.main.data.account.SignatureUploader;
import com.bookreader.reader.ui.general.FileEntry;
import com.bookreader.reader.ui.general.Selection;
import com.zalratec.main.ui.widget.SignatureImage;
import app.reader.res.AppResources;

public class SignatureChangeView extends Selection {

	private FileEntry.Validator validator;
	public SignatureChangeView(PageHost host) {
		super(host);
		validator = new FileEntry.Validator() {
			
			@Override
			public void validate(String signature, FileEntry.Callback callback) {
				// Removes every match; if the result equals the input then nothing matched and the
				// text is accepted, otherwise the resource error message is returned.
				String tmp2 = signature.replaceAll(Strings.decodePattern(""), "");
				if (TextUtils.equals(signature, tmp2)) {
					saveSignature(signature, callback);
				}else {
					callback.onError(getContext().getResources().getString(AppResources.StringRes.account__mi_account_change_signature__failed));
				}
			}
		};
		setTitleRes(AppResources.StringRes.personal__miaccount_change_signature_view__title);
		setMaxLength(25);
		// The chained calls assume an account model and a profile exist when this view is built.
		setDefaultText(AccountManager.getInstance().getAccountModel(SyncContext.class).getProfile().getSignature());
		setValidator(validator);
	}

	private void saveSignature(String signature , final FileEntry.Callback callback){
		SignatureUploader uploader = AccountManager.getInstance().getAccountModel(SyncContext.class);
		// The signature is uploaded as an image made by SignatureImage.create rather than as plain
		// text.
		uploader.uploadSignature(getContext() , SignatureImage.create(signature), new SignatureUploader.UploadCallback() {
			
			@Override
			public void onSuccess() {
				callback.onSuccess();
			}
			
			@Override
			public void onError(int code, String text) {
				// A message from the server takes priority; an empty or null one falls back to the
				// generic failure string.
				if (!TextUtils.isEmpty(text)) {
					callback.onError(text);
				}
				else {
					callback.onError(getContext().getResources().getString(AppResources.StringRes.personal__miaccount_change_signature_view__failed));
				}
			}
		});
	}
}
