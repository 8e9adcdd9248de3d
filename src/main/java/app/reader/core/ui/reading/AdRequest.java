package app.reader.core.ui.reading;

/**
 * One ask for an ad card on a page: the ad slot's id, the page, and what the card may be.
 */
public class AdRequest {
    /** The id of the ad slot. */
    public String filePath;
    public int page;
    /**
     * The page the card goes on and the query the card's ad is asked for.
     */
    public String query;
    /** Ask for a new item rather than one already fetched. */
    public boolean forceRefresh;
    public String label;
    /** Whether a shopping card may stand in when no other ad is at hand. */
    public boolean allowTaobao;
}
