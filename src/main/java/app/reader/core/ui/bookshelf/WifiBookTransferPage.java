/*
 * Shows a Wi-Fi book transfer panel on top of a transfer server base class, reporting whether
 * Wi-Fi is on and, when it is, the address and port to upload to. refreshWifiState reads the
 * system Wi-Fi state, sets the title, subtitle and settings link to match, and retries every two
 * seconds while no local address is known. onDataChanged swaps the subtitle for a transfer tip
 * while the base class reports an upload in progress.
 */
package app.reader.core.ui.bookshelf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.InetAddress;

import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.bookshelf.explorer.WifiTransferServer;
import framework.page.PageHost;
import app.reader.res.AppResources;

public class WifiBookTransferPage extends WifiTransferServer {

	private TextView titleView;
	private TextView subtitleView;
	private View settingView;
	private TextView wifiIconView;
	private TextView addressView;
	
	public WifiBookTransferPage(PageHost host) {
		super(host);
		
		// Passes the content view as the parent only to get layout params; attachToRoot is false,
		// and addMenuContent attaches it later.
		View content = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.bookshelf__wifi_book_transfer_view, (ViewGroup) getContentView(), false);
		
		settingView = content.findViewById(AppResources.IdRes.bookshelf__wifi_book_transfer_view__setting);
		
		titleView = (TextView) content.findViewById(AppResources.IdRes.bookshelf__wifi_book_transfer_view__title);
		subtitleView = (TextView) content.findViewById(AppResources.IdRes.bookshelf__wifi_book_transfer_view__subtitle);
		wifiIconView = (TextView) content.findViewById(AppResources.IdRes.bookshelf__wifi_book_transfer_view__wifi_icon);
		addressView = (TextView) content.findViewById(AppResources.IdRes.bookshelf__wifi_book_transfer_view__address);
		
		settingView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getContext().startActivity(new Intent(Strings.text("")));
			}
		});
		content.findViewById(AppResources.IdRes.bookshelf__wifi_book_transfer_view__cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestBack();
			}
		});
		
		// The panel spans the full width and is only as tall as its content.
		setMainViewLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		addMenuContent(content);
	}
	
	@Override
	protected void refreshWifiState() {
		int wifiState = ((WifiManager) getContext().getSystemService(Strings.text(""))).getWifiState();
		
		// Only the enabled and disabled states are handled; enabling, disabling or unknown states
		// leave the title, subtitle and settings link as they were, and only the reset below
		// applies.
		switch(wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			settingView.setVisibility(View.GONE);
			titleView.setText(AppResources.StringRes.bookshelf__wifi_book_transfer_view__wifi_enable);
			titleView.setTextColor(getResources().getColor(AppResources.ColorRes.general__shared__318aee));
			subtitleView.setVisibility(View.GONE);
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			settingView.setVisibility(View.VISIBLE);
			titleView.setText(AppResources.StringRes.bookshelf__wifi_book_transfer_view__wifi_disable);
			titleView.setTextColor(getResources().getColor(AppResources.ColorRes.general__shared__333333));
			subtitleView.setText(AppResources.StringRes.bookshelf__wifi_book_transfer_view__check_wifi);
			subtitleView.setVisibility(View.VISIBLE);
			wifiIconView.setText(AppResources.StringRes.bookshelf__wifi_book_transfer_view__http_server_disable);
			break;
		}
		
		// Reset before the address check so that an address shown earlier never stays visible
		// after Wi-Fi drops or the address is lost.
		wifiIconView.setSelected(false);
		addressView.setVisibility(View.GONE);
		
		if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
			InetAddress addr = AppConfig.getNetwork().getLocalAddress();
			
			if(addr != null) {
				wifiIconView.setSelected(true);
				
				addressView.setVisibility(View.VISIBLE);
				
				wifiIconView.setText(AppResources.StringRes.bookshelf__wifi_book_transfer_view__http_addr);
				// The address joins the host address with the port of the server held in
				// keepAlive.
				addressView.setText(Strings.text("") + addr.getHostAddress() + Strings.text("") + keepAlive.getPort());
			} else {
				// Each retry re-runs the whole method, so it keeps rescheduling every 2000 ms
				// until an address appears or Wi-Fi is no longer enabled.
				wifiIconView.setText(AppResources.StringRes.bookshelf__wifi_transfer_view__get_url);
				
				// Check again until the local address is available.
				runLater(new Runnable() {
					
					@Override
					public void run() {
						refreshWifiState();
					}
				}, 2000);
			}
		}
	}
	
	@Override
	protected void onDataChanged() {
		// A non-null currentUpload means an upload is under way; the tip replaces whatever
		// subtitle refreshWifiState set, and clearing it hides the subtitle entirely.
		if(currentUpload != null) {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(AppResources.StringRes.bookshelf__wifi_book_transfer_view__transfer_tips);
		} else {
			subtitleView.setVisibility(View.GONE);
		}
	}
}
