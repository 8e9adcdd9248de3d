package app.login.core;

public class LoginStarter$Factory {
    public LoginStarter create(LoginParams params, Account2.StatusCallback callback) {
        return new LoginStarter(params, callback);
    }
}
