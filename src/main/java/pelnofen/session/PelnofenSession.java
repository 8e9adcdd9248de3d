/*
 * Gateway to QTSDK. install creates the singleton and must run before getInstance is used. The
 * static request methods wrap their work in a SessionAction and dispatch it to the thread pool,
 * where ActionRunnable waits for privacy consent, obtains the instance (starting SDK setup through
 * InitRunnable while initialized is false) and runs the action on the UI thread. The actions fetch
 * program URLs, send play records, query the account to refresh the third-party login, or clear
 * the SDK.
 */
package pelnofen.session;

import android.content.Context;

import fm.pelnofen.qtsdk.QTSDK;

import java.util.List;

import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AbstractAccountService;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.api.book.AppConfig;
import app.api.book.SessionRegistry;
import app.pdf.core.callback.ResultCallback;
import app.reader.core.thread.ThreadPool;
import app.client.util.concurrent.ValueSubject;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class PelnofenSession implements PlaybackControl {

  private static final SingletonHolder instanceHolder = new SingletonHolder();

  /**
   * Published by InitRunnable after setup; getInstance reads it after scheduling that runnable.
   */
  static final ValueSubject initResult = new ValueSubject();

  private final Context context;
  final AccountManager accountStore;
  private final PrivacyManager2 privacyManager;

  private PelnofenSession(final Context context,
      final AccountManager accountStore,
      final PrivacyManager2 privacyManager) {
    this.context = context;
    this.accountStore = accountStore;
    this.privacyManager = privacyManager;
  }

  public static void recordPlay(final int albumId,
      final int programId,
      final long start,
      final long end) {
    final PelnofenSession.SessionAction record = new PelnofenSession.SessionAction() {
      @Override
      public void execute(final PelnofenSession pelnofenSession) {
        pelnofenSession.addPlayRecord(albumId, programId, start, end);
      }
    };
    dispatch(record);
  }

  public static void queueQueryAccount() {
    final PelnofenSession.SessionAction query = new PelnofenSession.SessionAction() {
      @Override
      public void execute(final PelnofenSession pelnofenSession) {
        pelnofenSession.queryAccount();
      }
    };
    dispatch(query);
  }

  public static void queueClear() {
    final PelnofenSession.SessionAction task = new PelnofenSession.SessionAction() {
      @Override
      public void execute(final PelnofenSession pelnofenSession) {
        pelnofenSession.clearSdk();
      }
    };
    dispatch(task);
  }

  private void queryAccount() {
    // Without a logged-in account there is nothing to refresh, so no query is issued.
    if (!accountStore.isLoggedIn()) {
      return;
    }
    final AccountManager.AccountManagerListener listener =
        new AccountManager.AccountManagerListener() {
          @Override
          public void onQueryAccountError(final Account2 account, final String s) {
          }

          @Override
          public void onQueryAccountOk(final Account2 account) {
            // loginThirdPart performs a network request, so it is submitted to the thread pool
            // instead of running inside the listener.
            final Runnable r = new Runnable() {
              @Override
              public void run() {
                loginThirdPart((AbstractAccountService) account);
              }
            };
            ThreadPool.submit(r);
          }
        };
    accountStore.queryAccount(listener);
  }

  final void initSdk() {
    // Environment value 3 selects the first host and any other value the second; the host is set
    // before QTSDK.init.
    final int any = AppConfig.getInstance().getEnvironment();
    if (any == 3) {
      QTSDK.setHost(Strings.decode(""));
    } else {
      QTSDK.setHost(Strings.decode(""));
    }
    QTSDK.init(context, Strings.decode(""));
    QTSDK.Debug = false;
    QTSDK.setAuthRedirectUrl(Strings.decode(""));
    final AbstractAccountService account = accountStore.getCurrentAccount();
    // A current account that reports isEnabled false gets a third-party login right after setup;
    // no account, or an enabled one, skips it.
    if (account != null && !account.isEnabled()) {
      loginThirdPart(accountStore.getCurrentAccount());
    }
  }

  private void clearSdk() {
    QTSDK.clear();
  }

  public static PelnofenSession getInstance() {
    final PelnofenSession s = (PelnofenSession) instanceHolder.get();
    final PrivacyManager2 any = PrivacyManager2.getInstance();
    // Before privacy consent the instance is returned without starting SDK setup, so getDeviceId
    // keeps returning an empty string.
    if (!any.isPrivacyAgreed()) {
      return s;
    }
    // Setup runs on the pool under this class name; the initResult read that follows pairs with
    // the true value InitRunnable publishes.
    final PelnofenSession$InitRunnable r = new PelnofenSession$InitRunnable(s);
    final String name = PelnofenSession.class.getName();
    ThreadPool.execute(r, name);
    initResult.get();
    return s;
  }

  public static void install(final Context context,
      final AccountManager session,
      final PrivacyManager2 manager) {
    final PelnofenSession p = new PelnofenSession(context, session, manager);
    instanceHolder.set(p);
  }

  public static void requestProgramUrls(final String albumId,
      final List programIds,
      final ResultCallback callback) {
    final PelnofenSession.SessionAction request =
        new PelnofenSession$ProgramUrlsAction(albumId, programIds, callback);
    dispatch(request);
  }

  private static void dispatch(final PelnofenSession.SessionAction request) {
    // recordPlay, queueQueryAccount, queueClear and requestProgramUrls all go through here, so
    // none of their actions runs before the privacy check in ActionRunnable.
    ThreadPool.submit(new PelnofenSession$ActionRunnable(request));
  }

  final void fetchProgramUrls(final String albumId,
      final List programIds,
      final ResultCallback callback) {
    // Built with SessionRegistry's default options; the task sends the SDK requests itself and
    // reports through the callback.
    final PelnofenSession$ProgramUrlsTask task =
        new PelnofenSession$ProgramUrlsTask(this, SessionRegistry.defaultOptions, programIds,
            albumId, callback);
    task.open();
  }

  /**
   * 登录蜻蜓FM
   */
  private void loginThirdPart(final AbstractAccountService account) {
    // The device id is the token sent to the login endpoint. Only a reply with status 0 and a
    // parsed TokenInfo updates the account and starts the SDK login, and any exception ends the
    // attempt without further action.
    try {
      final SessionTask options = new PelnofenSession$NoopSessionTask();
      final LoginRequest task = new LoginRequest(options, account);
      String deviceId = getDeviceId();
      final ValueHolder loginResult = task.login(deviceId);
      if (loginResult != null && loginResult.statusCode == 0 && loginResult.value != null) {
        account.execute((TokenInfo) loginResult.value);
        final PelnofenSession$AuthCallback callback = new PelnofenSession$AuthCallback(this);
        QTSDK.thirdPartLogin(((TokenInfo) loginResult.value).toUserToken(), callback);
      }
    } catch (Throwable throwable) {
    }
  }

  private void addPlayRecord(final int albumId,
      final int programId,
      final long start,
      final long end) {
    // Current time in whole seconds since the epoch, cast to int; e.g. 1,700,000,000,500 ms gives
    // 1,700,000,000.
    final int tick = (int) (System.currentTimeMillis() / 1000L);
    final PelnofenSession$PlayRecordCallback callback = new PelnofenSession$PlayRecordCallback(this);
    QTSDK.addPlayRecord(tick, albumId, programId, start, end, callback);
  }

  public String getDeviceId() {
    // Until SDK setup has run, an empty id is returned instead of querying QTSDK.
    if (!initialized) {
      return "";
    }
    return QTSDK.getDeviceId();
  }

  /**
   * Set by InitRunnable after initSdk; clearSdk does not reset it.
   */
  static boolean initialized = false;

  /**
   * A unit of work run on the UI thread against the session instance once privacy consent is
   * given.
   */
  interface SessionAction {
    public void execute(final PelnofenSession session);
  }
}
