package fm.pelnofen.qtsdk;

/** Stand-in for the partner audio SDK's error: a failed request's code and message. */
public class QTException extends Exception {
    private final int errorCode;

    public QTException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "QTException(" + errorCode + "): " + getMessage();
    }
}
