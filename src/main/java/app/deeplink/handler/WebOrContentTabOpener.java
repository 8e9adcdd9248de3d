package app.deeplink.handler;

import android.net.Uri;

import com.app.core.text.Strings;
import app.store.search.WebPage;
import app.ui.settings.ReadingNotesView;
import app.login.core.AccountManager;
import app.api.book.AppConfig;
import app.deeplink.PageNavigator;
import com.app.core.ui.navigation.deeplink.TabOpener;
import com.app.framework.page.BasePage;
import com.app.framework.page.FeatureHost;

public class WebOrContentTabOpener implements TabOpener
{
  private final PageNavigator owner;

  public WebOrContentTabOpener(PageNavigator owner)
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
    BasePage page;
    if ((AccountManager.getInstance().getCurrentAccount() != null) &&
        !AccountManager.getInstance().getCurrentAccount().isLoggedIn())
    {
      page = new ReadingNotesView(host);
    }
    else
    {
      WebPage webPage = new WebPage(host);
      webPage.loadUrl(AppConfig.getInstance().getContentUrl());

      page = webPage;
    }

    owner.pushPage2(page, animated, continuation);
  }
}
