/*
 * Runs a queued SessionAction only after privacy consent: run asks PrivacyManager2 to check
 * agreement, and on approval fetches the session instance (which starts SDK setup) and posts the
 * action to the UI thread.
 */
package pelnofen.session;

import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.reader.common.util.UiThread;

final class PelnofenSession$ActionRunnable implements Runnable {

  final PelnofenSession.SessionAction action;

  PelnofenSession$ActionRunnable(final PelnofenSession.SessionAction action) {
    this.action = action;
  }

  @Override
  public void run() {
    final PrivacyManager2.PrivacyCallback cb = new PrivacyManager2.PrivacyCallback() {
      // If consent is refused the action is dropped.
      @Override
      public void onNo() {
      }

      @Override
      public void onOk() {
        final PelnofenSession session = PelnofenSession.getInstance();
        final Runnable r = new Runnable() {
          @Override
          public void run() {
            action.execute(session);
          }
        };
        UiThread.post(r);
      }
    };
    PrivacyManager2.getInstance().checkPrivacyAgreed(cb, Strings.decode(""));
  }
}
