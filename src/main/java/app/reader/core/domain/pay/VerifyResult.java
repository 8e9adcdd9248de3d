package app.reader.core.domain.pay;

/**
 * The store's verdict on a paid order: paid in full, or the payment fell short of the price.
 */
public enum VerifyResult {
    /**
     * The order's payment came in full, or short of the price.
     */
    VERIFIED_OK, VERIFIED_NOT_ENOUGH
}
