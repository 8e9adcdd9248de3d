package app.deeplink.handler;

import android.net.Uri;

import com.app.core.text.Strings;
import com.app.core.analytics.Analytics;
import app.bookshelf.explorer.SignInStatusController;
import app.deeplink.PageNavigator;
import com.app.core.ui.navigation.deeplink.TabOpener;
import com.app.framework.page.FeatureHost;

public class TrackedTabOpener implements TabOpener
{
  private final PageNavigator owner;

  public TrackedTabOpener(PageNavigator owner)
  {
    this.owner = owner;
  }

  @Override
  public String getPath()
  {
    return Strings.decode("");
  }

  @Override
  public void handle(FeatureHost host, Uri uri,
                     boolean animated, Runnable continuation)
  {
    SignInStatusController page = new SignInStatusController(host);

    owner.pushPage2(page, animated, continuation);

    // Record the opening of this page
    Analytics.getInstance().track(Strings.decode(""),
        Strings.decodeSecond(""));
  }
}
