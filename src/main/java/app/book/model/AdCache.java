package app.book.model;

import java.util.LinkedList;

import ad.landing.AdInfo;

/**
 * The app ads that the reading view shows in turn: the one in front is shown and goes to the back.
 */
public class AdCache {
    private static final AdCache instance = new AdCache();
    private final LinkedList<AdInfo> ads = new LinkedList<>();

    private AdCache() {
    }

    public static AdCache getInstance() {
        return instance;
    }

    /**
     * This is the shared, live list, not a copy. LinkedList is not synchronized, so all callers
     * share one unguarded list.
     */
    public LinkedList<AdInfo> getAds() {
        return ads;
    }
}
