package fi.norvotra.curl;

/**
 * Which way a curl turns the pages: back to the page before or on to the next.
 */
public enum CurlDirection {
    /**
     * Passed to PageProvider.flipPage to say where a finished curl lands.
     */
    PAGE_UP,
    PAGE_DOWN
}
