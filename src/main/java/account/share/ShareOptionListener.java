/*
 * Handles a choice in the share sheet by its index. Index 0 checks the network, builds an OAuth
 * service, confirms the account, then uploads generated content and reports the result in a toast.
 * Index 1 hands the data to ShareHelper. Both read the dialog's fields and choose between the
 * single-book-with-notes case and the book-list case by whether shareData is null.
 */
package account.share;

import android.widget.Toast;

import app.reader.util.CommonUtils;
import com.zalratec.common.ShareHelper;
import app.reader.core.util.Strings;
import app.core.reader.domain.account.oauth.EvernoteService;
import app.core.reader.domain.account.oauth.OauthHelper;
import app.core.reader.domain.account.oauth.SinaAccount;
import app.reader.ui.widget.ActionSheet.OnSelectListener;
import app.reader.ui.widget.ToastUtil;
import app.reader.res.AppResources;

class ShareOptionListener implements OnSelectListener{
	final ShareDialog3 dialog;
	ShareOptionListener(ShareDialog3 dialog){
		this.dialog = dialog;
	}
	@Override
	public void onSelect(int option) {
		switch (option) {
		case 0:
			// Without a network, only a toast is shown and nothing is sent.
			if (!CommonUtils.isNetworkAvailable(dialog.getContext())) {
				ToastUtil.makeText(dialog.getContext(), dialog.getContext().getString(AppResources.StringRes.report_no_network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			
			final EvernoteService service;
			
			// The key passed to create depends on whether a token is bound; either way the result
			// is cast to EvernoteService, so create must return that type or a ClassCastException
			// follows.
			if (SinaAccount.getInstance().isBindAccessToken(dialog.getContext(), Strings.decode(""))) {
				service = (EvernoteService) OauthHelper.create(dialog.getActivity(), Strings.decode(""));
			} else {
				service = (EvernoteService) OauthHelper.create(dialog.getActivity(), Strings.decode(""));
			}
			//is the account is login
			service.queryAccount(new OauthHelper.QueryAccountCallback() {
				@Override
				public void onQueryAccountOk(String... userInfo) {
					final String title;
					final String text;
					final String textTitle;
					// text holds the book title, title holds the body from makeContent, and
					// textTitle is built from author and intro; output receives them in that
					// order.
					if (dialog.shareData != null) {
						text = dialog.shareData.getTitle();
						title = service.makeContent(dialog.shareData, dialog.markMap, dialog.markList);
						textTitle = service.makeTitle(dialog.shareData.getAuthor(), dialog.shareData.getIntro());
					} else {
						text = dialog.shareTitle;
						title = service.makeContent(dialog.shareTitle, dialog.shareAuthor, dialog.shareIntro, dialog.books);
						textTitle = service.makeTitle(dialog.shareAuthor, dialog.shareIntro);
					}
					
					// Success and error each show a long toast, while a cancel shows nothing.
					service.output(text, textTitle, title, true, new OauthHelper.UpdateListener() {
						@Override
						public void onUpdateOk() {
							ToastUtil.makeText(dialog.getContext(), AppResources.StringRes.account__oauth__ok, Toast.LENGTH_LONG).show();
						}
						
						@Override
						public void onUpdateError() {
							ToastUtil.makeText(dialog.getContext(), AppResources.StringRes.account__oauth__error, Toast.LENGTH_LONG).show();
						}
						
						@Override
						public void onUpdateCancel() {
						}
					});
				}
				@Override
				public void onQueryAccountError() {
				}
			});
			break;
		case 1:
			// Unlike case 0, this path does no network check.
			if (dialog.shareData != null) {
				ShareHelper.share(dialog.getContext(), dialog.shareData, dialog.markMap, dialog.markList);
			} else {
				// The book-list case passes the books, author and intro, while shareTitle is not
				// passed.
				ShareHelper.share(dialog.getContext(), dialog.books, dialog.shareAuthor, dialog.shareIntro);
			}
			break;
		}
	}
	
}
