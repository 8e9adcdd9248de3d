/*
 * Mutable holder for the token string that LoginApi.login fills in on success.
 */
package account.api;

public class AccountToken {
    public String token = null;
}
