package account.share;

import app.books.core.page.PageHost;
import app.core.ui.scroll.AdEventSource;
import app.books.reader.common.Strings;

public class ShareChooserDialog extends BaseShareView {

    /**
     * 构造器。
     * 
     *  @param pageHost
     *            父级页面容器。
     * @param from
     *            分享来源
     * @param description
     *            分享微博描述
     * @param imageUrl
     *            分享微博封面图片地址
     * @param content
     *            分享微博内容
     * @param sourceUri
     *            分享微博外链地址
     * @param listener
     *            分享状态监听器。
     */
    public ShareChooserDialog(PageHost pageHost, String from,
            String description, String content, String imageUrl,
            String sourceUri, BaseShareView.ShareListener listener) {
        super(pageHost, from, description, content, imageUrl, sourceUri, false,
                listener);
    }


    @Override
    protected void showDialog() {
        if (!fileName.equals(Strings.get(""))) {
            shareNow();
        } else {
            ShareDialog2 delegate = new ShareToWeiboDialog(getActivity(),
                    description, imageUrl, content, listener);
            delegate.setOnShowListener(new AdEventSource.OnShowListener() {
                @Override
                public void onShow(AdEventSource event) {
                    onDialogShown();
                }
            });
            delegate.show();
        }
    }

    
    @Override
    protected void onActive(boolean bySwitch) {
        super.onActive(bySwitch);
        if (bySwitch) {
            refresh();
        }
    }
}
