/*
 * Share chooser built on TextSelection. Its fallback either shares with an image or opens a
 * ShareToWeiboDialog, and sharing starts by itself when the page is activated by a switch.
 */
package account.share;

import framework.page.PageHost;
import app.core.ui.scroll.AdEventSource;
import app.reader.core.util.Strings;

public class ShareChooserDialog extends TextSelection {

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
            String sourceUri, TextSelection.ShareResultListener listener) {
        super(pageHost, from, description, content, imageUrl, sourceUri, false,
                listener);
    }


    @Override
    protected void showFallback() {
        // The inherited fileName is compared with a key; any other value goes to shareWithImage.
        if (!fileName.equals(Strings.get(""))) {
            shareWithImage();
        } else {
            // The description, imageUrl and content arguments are passed, in that order, into
            // ShareToWeiboDialog's description, sourceUrl and imageUrl parameters.
            ShareDialog2 delegate = new ShareToWeiboDialog(getActivity(),
                    description, imageUrl, content, listener);
            // The inherited loading indicator stays up until the delegate dialog actually shows.
            delegate.setOnShowListener(new AdEventSource.OnShowListener() {
                @Override
                public void onShow(AdEventSource event) {
                    dismissLoading();
                }
            });
            delegate.show();
        }
    }

    
    @Override
    protected void onActive(boolean bySwitch) {
        super.onActive(bySwitch);
        // Only activation by a switch triggers share; other activations leave the chooser idle.
        if (bySwitch) {
            share();
        }
    }
}
