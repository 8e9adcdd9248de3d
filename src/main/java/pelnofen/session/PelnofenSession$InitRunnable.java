/*
 * Initializes the SDK when the static initialized flag is still false, then publishes true to
 * initResult on every run.
 */
package pelnofen.session;

final class PelnofenSession$InitRunnable implements Runnable {

  final PelnofenSession session;

  PelnofenSession$InitRunnable(final PelnofenSession session) {
    this.session = session;
  }

  @Override
  public void run() {
    if (!PelnofenSession.initialized) {
      session.initSdk();
      PelnofenSession.initialized = true;
    }
    PelnofenSession.initResult.publish(Boolean.valueOf(true));
  }
}
