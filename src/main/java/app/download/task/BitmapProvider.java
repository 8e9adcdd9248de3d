package app.download.task;

/** A request for a new download: its url, where and under which name it goes, and what it carries. */
public class BitmapProvider {
	/**
	 * Every field is null until set; nothing here checks them.
	 */
	public String url = null;
	public String title = null;
	public String path = null;
	public String savePath = null;
	public String referer = null;
	public String mimeType = null;
	public String kind = null;
	public String extra = null;
	public String fileName = null;
}
