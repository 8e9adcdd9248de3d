/*
 * A SessionTask whose three hooks do nothing; loginThirdPart passes it to LoginRequest as the
 * options argument.
 */
package pelnofen.session;

import app.http.SessionTask;

class PelnofenSession$NoopSessionTask extends SessionTask {

  PelnofenSession$NoopSessionTask() {
  }

  @Override
  protected void onSessionFailed() {
  }

  @Override
  protected void onSessionSucceeded() {
  }

  @Override
  protected void onSessionTry() throws Exception {
  }
}
