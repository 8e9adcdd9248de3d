/*
 * Mutable download request settings; every field starts null except enabled, which starts true.
 */
package app.download.task2;

public class TaskParams {
    public String url = null;
    public String savePath = null;
    public String name = null;
    public String mimeType = null;
    public BaseTask baseTask = null;
    public boolean enabled = true;
}
