package app.login.core;

import com.duokan.reader.ReaderEnv;

/** The signed-in user's settings. */
public class AppHolder {
    private static final AppHolder instance = new AppHolder();

    public static AppHolder get() {
        return instance;
    }

    /** Whether the user buys the next chapters of a serial on reaching them (the personal setting "auto_pay"). */
    public boolean isAutoPay() {
        return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "auto_pay", false);
    }
}
