/*
 * Mutable request holder; SyncTask reads url and token from it.
 */
package app.book.model;

public class PageRequest {

  public PageResult headers = new PageResult();
  public String title = "";
  public String url = "";
  public String token = "";
  public long timeout = 0L;
}
