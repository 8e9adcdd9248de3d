package account.share;

import android.widget.Toast;

import app.reader.util.CommonUtils;
import com.zalratec.common.ShareHelper;
import com.zalratec.main.common.Strings;
import com.zalratec.main.data.account.oauth.EvernoteService;
import com.zalratec.main.data.account.oauth.OauthHelper;
import com.zalratec.main.data.account.oauth.SinaAccount;
import app.reader.ui.widget.ActionSheet.OnSelectListener;
import app.reader.ui.widget.ToastUtil;
import com.zalratec.res.AppResources;

class ShareOptionListener implements OnSelectListener{
	final ShareDialog3 dialog;
	ShareOptionListener(ShareDialog3 dialog){
		this.dialog = dialog;
	}
	@Override
	public void onOptionSelected(int option) {
		switch (option) {
		case 0:
			if (!CommonUtils.isNetworkAvailable(dialog.getContext())) {
				ToastUtil.makeText(dialog.getContext(), dialog.getContext().getString(AppResources.StringRes.report_no_network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			
			final EvernoteService service;
			
			if (SinaAccount.getInstance().isBindAccessToken(dialog.getContext(), Strings.decode(""))) {
				service = (EvernoteService) OauthHelper.createService(dialog.getActivity(), Strings.decode(""));
			} else {
				service = (EvernoteService) OauthHelper.createService(dialog.getActivity(), Strings.decode(""));
			}
			//is the account is login
			service.queryAccount(new OauthHelper.QueryCallback() {
				@Override
				public void onQueryAccountOk(String... userInfo) {
					final String title;
					final String text;
					final String textTitle;
					if (dialog.shareData != null) {
						text = dialog.shareData.getTitle();
						title = service.makeContent(dialog.shareData, dialog.markMap, dialog.markList);
						textTitle = service.makeTitle(dialog.shareData.getAuthor(), dialog.shareData.getIntro());
					} else {
						text = dialog.shareTitle;
						title = service.makeContent(dialog.shareTitle, dialog.shareAuthor, dialog.shareIntro, dialog.books);
						textTitle = service.makeTitle(dialog.shareAuthor, dialog.shareIntro);
					}
					
					service.output(text, textTitle, title, true, new OauthHelper.UpdateCallback() {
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
			if (dialog.shareData != null) {
				ShareHelper.share(dialog.getContext(), dialog.shareData, dialog.markMap, dialog.markList);
			} else {
				ShareHelper.share(dialog.getContext(), dialog.books, dialog.shareAuthor, dialog.shareIntro);
			}
			break;
		}
	}
	
}
