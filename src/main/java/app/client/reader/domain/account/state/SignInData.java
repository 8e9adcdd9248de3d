package app.client.reader.domain.account.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.duokan.reader.DkApp;

/**
 * The daily sign-in's week as the sign-in server last told it, kept in the preferences ("sign_in"):
 * which of the seven days are signed, which day today is (1 to 7), whether the week's lottery is
 * open, and whether a make-up sign-in waits for the server's word.
 */
public class SignInData {
    private static final SignInData instance = new SignInData();

    public static SignInData getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return DkApp.get().getSharedPreferences("sign_in", Context.MODE_PRIVATE);
    }

    public boolean[] getSignedDays() {
        boolean[] days = new boolean[7];
        // One character per day, '1' for signed, e.g. "1100000" means the first two days are
        // signed.
        String kept = prefs().getString("signed_days", "");
        // A shorter string leaves the rest unsigned; characters past the seventh are ignored.
        for (int i = 0; i < days.length && i < kept.length(); i++) {
            days[i] = kept.charAt(i) == '1';
        }
        return days;
    }

    public int getCurrentDay() {
        // Day 1 until the server has told one.
        return prefs().getInt("current_day", 1);
    }

    public boolean isLotteryAvailable() {
        return prefs().getBoolean("lottery", false);
    }

    /** Keeps the week that the server told. */
    public void update(boolean[] signedDays, int currentDay, boolean lotteryAvailable) {
        StringBuilder days = new StringBuilder();
        for (boolean signed : signedDays) {
            days.append(signed ? '1' : '0');
        }
        // apply writes in the background, but later reads in this process see the new values at
        // once.
        prefs().edit().putString("signed_days", days.toString()).putInt("current_day", currentDay)
                .putBoolean("lottery", lotteryAvailable).apply();
    }

    public boolean isSignInPending() {
        // True until set, so before any word from the server a make-up counts as waiting.
        return prefs().getBoolean("pending", true);
    }

    public void setSignInPending(boolean pending) {
        prefs().edit().putBoolean("pending", pending).apply();
    }
}
