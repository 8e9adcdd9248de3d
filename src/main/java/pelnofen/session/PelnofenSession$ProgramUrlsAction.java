/*
 * Captures the arguments of requestProgramUrls so the dispatched action can later call
 * fetchProgramUrls on the session with the same album id, program ids and result callback.
 */
package pelnofen.session;

import java.util.List;

import app.pdf.core.callback.ResultCallback;

final class PelnofenSession$ProgramUrlsAction implements PelnofenSession.SessionAction {

  final String albumId;
  final List ids;
  final ResultCallback callback;

  PelnofenSession$ProgramUrlsAction(final String albumId,
      final List ids,
      final ResultCallback callback) {
    this.albumId = albumId;
    this.ids = ids;
    this.callback = callback;
  }

  @Override
  public void execute(final PelnofenSession session) {
    session.fetchProgramUrls(albumId, ids, callback);
  }
}
