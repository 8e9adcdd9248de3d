package app.book.model;

public class PageRequest {

  public Page headers = new Page();
  public String title = "";
  public String url = "";
  public String token = "";
  public long timeout = 0L;
}
