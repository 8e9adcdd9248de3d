/*
 * Records the result of one program URL request into its ProgramUrlsTask under the program id, and
 * counts the task's latch down once per callback so onSessionTry can stop waiting.
 */
package pelnofen.session;

import fm.pelnofen.qtsdk.QTException;
import fm.pelnofen.qtsdk.callbacks.QTCallback;
import fm.pelnofen.qtsdk.entity.Edition;
import fm.pelnofen.qtsdk.entity.Editions;

import app.book.model.PageRequest;

class PelnofenSession$ProgramUrlsTask$UrlCallback implements QTCallback {

  final String key;
  final PelnofenSession$ProgramUrlsTask task;

  PelnofenSession$ProgramUrlsTask$UrlCallback(final PelnofenSession$ProgramUrlsTask task,
      final String key) {
    this.task = task;
    this.key = key;
  }

  @Override
  public void done(final Object result, final QTException exception) {
    this.handleResult((Editions) result, exception);
  }

  public void handleResult(final Editions editions, final QTException e) {
    final PageRequest resp = new PageRequest();
    try {
      // Success keeps only the first URL of the first edition with status 0; an SDK error stores
      // its text and code and sets task.error, which later triggers an account re-query.
      if (e == null) {
        final Edition firstEdition = (Edition) editions.getEditions().get(0);
        resp.url = (String) firstEdition.getUrl().get(0);
        resp.headers.statusCode = 0;
      } else {
        resp.title = e.toString();
        resp.headers.statusCode = e.getErrorCode();
        task.error = e;
      }
      task.results.put(key, resp);
    } catch (Throwable throwable) {
      resp.title = throwable.toString();
      task.results.put(key, resp);
    } finally {
      task.latch.countDown();
    }
  }
}
