package app.account.visibility;

/** Where the check that the app may see the system account stands. */
enum VisibilityState {
    /** Not checked yet, or the system refused. */
    DENIED,
    /**
     * A check is running and no answer has come yet.
     */
    CHECKING,
    CONFIRMED,
    /** Checked: the system holds no account. */
    EMPTY,
    /** The system cannot tell: the app uses its own accounts only. */
    LOCAL_ONLY
}
