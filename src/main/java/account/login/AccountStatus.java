/*
 * Holds a server result code and a merge flag; only code 1 counts as success, and the merge flag
 * may be read only after success.
 */
package account.login;

public class AccountStatus
{

    private final int code;
    private final boolean merged;

    public AccountStatus(int code, boolean merged)
    {
        this.code = code;
        this.merged = merged;
    }

    public boolean isSuccess()
    {
        return code == 1;
    }

    public boolean isMergeAllowed()
    {
        if (!isSuccess())
            throw new IllegalStateException();
        return merged;
    }

}
