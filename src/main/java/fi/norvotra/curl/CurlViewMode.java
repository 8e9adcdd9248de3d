package fi.norvotra.curl;

/**
 * How many pages the curl view shows side by side.
 */
public enum CurlViewMode {
    /**
     * One page fills the view; SHOW_TOW_PAGE shows two side by side.
     */
    SHOW_ONE_PAGE,
    SHOW_TOW_PAGE
}
