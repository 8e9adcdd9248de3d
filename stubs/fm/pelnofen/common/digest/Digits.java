package fm.pelnofen.common.digest;

/**
 * Stand-in for the audio SDK's common library (not served by any registry): bytes as hex text.
 */
public final class Digits {
    private Digits() {
    }

    public static String bytesToHex(byte[] bytes, boolean upperCase) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(upperCase ? "%02X" : "%02x", b));
        }
        return hex.toString();
    }
}
