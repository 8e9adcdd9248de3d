package app.client.reader.ui.personal;

import android.webkit.JavascriptInterface;

import app.account.visibility.AccountHelper;
import app.reader.core.ui.ReaderFeature;
import app.store.search.WebPage;
import framework.page.PageHost;

/**
 * The account's own centre, a web page; its wallet entry opens the account's payment centre.
 * selfNavigate: the page pushes itself on the host's pages when it goes to an address.
 */
public class MiCenterPage extends WebPage {
    private final boolean selfNavigate;

    public MiCenterPage(PageHost host, boolean selfNavigate) {
        super(host);
        this.selfNavigate = selfNavigate;
    }

    /** Loads the address, and pushes the page when it navigates itself. */
    public void navigateSmoothly(String url) {
        // Loads whatever selfNavigate is; only a self-navigating page whose context has a
        // ReaderFeature is pushed.
        loadUrl(url);
        ReaderFeature navigator = getContext().queryFeature(ReaderFeature.class);
        if (selfNavigate && navigator != null) {
            navigator.pushPageSmoothly(this, null);
        }
    }

    @Override
    protected JavascriptImpl newJavascriptImpl() {
        // Gives the page's script the openWallet entry.
        return new WalletBridge();
    }

    /** The centre's script: its wallet entry opens the account's payment centre. */
    public class WalletBridge extends JavascriptImpl {
        @JavascriptInterface
        public void openWallet() {
            // Script calls arrive on a thread of the web view's own; posting runs the payment
            // centre on the view's thread.
            getWebView().post(new Runnable() {
                @Override
                public void run() {
                    AccountHelper.getInstance(getContext()).openPaymentCenter(getActivity());
                }
            });
        }
    }
}
