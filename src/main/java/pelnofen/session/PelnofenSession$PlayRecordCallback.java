/*
 * Completion handler for QTSDK.addPlayRecord: done casts the SDK result to Void and hands it with
 * any exception to handleResult, which ignores both.
 */
package pelnofen.session;

import fm.pelnofen.qtsdk.QTException;
import fm.pelnofen.qtsdk.callbacks.QTCallback;

class PelnofenSession$PlayRecordCallback implements QTCallback {

  final PelnofenSession session;

  PelnofenSession$PlayRecordCallback(final PelnofenSession session) {
    this.session = session;
  }

  @Override
  public void done(final Object result, final QTException exception) {
    this.handleResult((Void) result, exception);
  }

  public void handleResult(final Void value, final QTException ex) {
  }
}
