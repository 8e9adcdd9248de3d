/*
 * Shows the address that a browser on the same Wi-Fi uses to reach the font server that
 * FontServerPage keeps, and lists the files in the user's font directory. The constructor inflates
 * the layout, wires cancel to go back and fills both views once. The overrides refreshFonts and
 * refreshWifiState rebuild their views each time they are called.
 */
package app.main.reader.ui.bookshelf;

import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.net.InetAddress;

import app.api.book.AppConfig;
import app.reader.res.AppResources;
import framework.page.PageHost;

/**
 * The font upload page: while it is open, a browser on the same Wi-Fi sends fonts to the address
 * that it shows; it lists the user's fonts.
 */
public class FontTransferPage extends FontServerPage {
    private final TextView addressView;
    private final LinearLayout fontsView;

    public FontTransferPage(PageHost host) {
        super(host);
        // The content view is passed only for layout params (attach is false); addMenuContent then
        // puts the view on the page.
        View content = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.bookshelf__font_transfer_view, (ViewGroup) getContentView(), false);
        addressView = (TextView) content.findViewById(AppResources.IdRes.bookshelf__font_transfer_view__address);
        fontsView = (LinearLayout) content.findViewById(AppResources.IdRes.bookshelf__font_transfer_view__fonts);
        content.findViewById(AppResources.IdRes.bookshelf__font_transfer_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBack();
            }
        });
        setMainViewLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addMenuContent(content);
        // Both refreshes use addressView and fontsView, so they must run after those fields are
        // set.
        refreshFonts();
        refreshWifiState();
    }

    @Override
    protected void refreshFonts() {
        // Clearing first keeps a second refresh from appending duplicates; listFiles gives null
        // when the directory is missing or unreadable, which leaves the list empty.
        fontsView.removeAllViews();
        File[] fonts = ReaderEnv.get().getUserFontDirectory().listFiles();
        if (fonts == null) {
            return;
        }
        for (File font : fonts) {
            TextView item = new TextView(getContext());
            item.setText(font.getName());
            fontsView.addView(item);
        }
    }

    @Override
    protected void refreshWifiState() {
        InetAddress address = AppConfig.getNetwork().getLocalAddress();
        boolean wifiOn = ((WifiManager) getContext().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE)).isWifiEnabled();
        if (wifiOn && address != null) {
            addressView.setText("http://" + address.getHostAddress() + ":" + keepAlive.getPort());
        } else {
            addressView.setText(AppResources.StringRes.bookshelf__wifi_book_transfer_view__check_wifi);
        }
    }
}
