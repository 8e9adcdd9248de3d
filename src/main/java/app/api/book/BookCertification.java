package app.api.book;

/**
 * The DRM certificate the store issues with a bought book: the book's public key, its signature and
 * the version of the key.
 */
public class BookCertification {
    /**
     * The arrays are held as given, not copied, so a caller's later changes show here.
     */
    public final byte[] publicKey;
    public final byte[] signature;
    public final int keyVersion;

    public BookCertification(byte[] publicKey, byte[] signature, int keyVersion) {
        this.publicKey = publicKey;
        this.signature = signature;
        this.keyVersion = keyVersion;
    }
}
