/*
 * Holds one reward offer for the sign-in result popup: a payload string, a kind code and an
 * amount, plus a claimed flag that is set once the offer is used.
 */
package app.bookshelf.explorer;

import android.text.TextUtils;

class SignInRewardInfo
{
    final SignInStatusController controller;
    private boolean claimed;
    private final String url;
    private final int type;
    private final int value;

    SignInRewardInfo(SignInStatusController controller)
    {
        this.controller = controller;
        this.claimed = false;
        this.url = "";
        this.type = 0;
        this.value = 0;
    }

    SignInRewardInfo(SignInStatusController controller, String url, int type, int value)
    {
        this.controller = controller; this.claimed = false;
        this.url = url; this.type = type; this.value = value;
    }

    public String getUrl() { return this.url; }

    public void setClaimed(boolean claimed) { this.claimed = claimed; }

    public int getType() { return this.type; }

    public int getValue() { return this.value; }

    public boolean isAdAvailable()
    {
        // True only for kind 1 or 2 with a non-empty payload, a positive value and no claim yet,
        // so an object from the one-argument constructor never qualifies.
        return (this.type == 2 || this.type == 1) && !TextUtils.isEmpty(this.url) && this.value > 0 && !this.claimed;
    }
}
