/*
 * Resolves playback URLs for several programs of one album: onSessionTry sends one SDK request per
 * id and waits on a latch sized to the id count, each UrlCallback fills the shared results map and
 * counts down, and onSessionSucceeded hands the map to the callback.
 */
package pelnofen.session;

import fm.pelnofen.qtsdk.QTException;
import fm.pelnofen.qtsdk.QTSDK;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import app.http.RequestOptions;
import app.http.SessionTask;
import app.book.model.PageRequest;
import app.pdf.core.callback.ResultCallback;

class PelnofenSession$ProgramUrlsTask extends SessionTask {

  final List ids;
  final String albumId;
  final ConcurrentHashMap<String, PageRequest> results;
  final ResultCallback callback;
  final CountDownLatch latch;
  QTException error;
  final PelnofenSession session;

  PelnofenSession$ProgramUrlsTask(final PelnofenSession session,
      final RequestOptions options,
      final List ids,
      final String albumId,
      final ResultCallback callback) {
    super(options);
    this.session = session;
    this.results = new ConcurrentHashMap<>();
    this.error = null;
    this.ids = ids;
    this.albumId = albumId;
    this.callback = callback;
    // Sized before any request, so an empty id list lets await return at once; duplicate ids count
    // twice but share one map entry, e.g. ["7","7"] gives a count of 2 and one result.
    this.latch = new CountDownLatch(ids.size());
  }

  @Override
  protected void onSessionFailed() {
  }

  @Override
  protected void onSessionSucceeded() {
    callback.run(results);
    // A failure from any request, while an account is logged in, queues an account query, which
    // re-runs the third-party login.
    if (error != null && session.accountStore.isLoggedIn()) {
      PelnofenSession.queueQueryAccount();
    }
  }

  @Override
  protected void onSessionTry() throws Exception {
    for (final String id : (List<String>) ids) {
      final int albumParsed = Integer.parseInt(albumId);
      final int idParsed = Integer.parseInt(id);
      QTSDK.requestProgramUrl(albumParsed, idParsed, new PelnofenSession$ProgramUrlsTask$UrlCallback(this, id));
    }
    final CountDownLatch latch = this.latch;
    latch.await();
  }
}
