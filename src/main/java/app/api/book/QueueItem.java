package app.api.book;

/**
 * A statistic item waiting to be uploaded: a name and a label with its value, and how urgent it is.
 */
public class QueueItem {
    public String name;
    public String label;
    public String value;
    /**
     * StatUploader.reportItem sends this as decimal text, together with name, label and value.
     */
    public int priority;
}
