/*
 * Receives the outcome of QTSDK.thirdPartLogin; all three callbacks are empty, so success,
 * cancellation and errors of the SDK login lead to no further action here.
 */
package pelnofen.session;

import fm.pelnofen.qtsdk.QTException;
import fm.pelnofen.qtsdk.callbacks.QTAuthCallBack;
import fm.pelnofen.qtsdk.entity.UserToken;

class PelnofenSession$AuthCallback implements QTAuthCallBack {

  final PelnofenSession session;

  PelnofenSession$AuthCallback(final PelnofenSession session) {
    this.session = session;
  }

  @Override
  public void onCancel() {
  }

  @Override
  public void onComplete(final UserToken token) {
  }

  @Override
  public void onException(final QTException exception) {
  }
}
