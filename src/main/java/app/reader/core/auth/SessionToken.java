package app.reader.core.auth;

/** A signed-in session: the user's id and the token that the server takes for it. */
public class SessionToken {
    public final String userId;
    public final String token;

    public SessionToken(String userId, String token) {
        // Null becomes empty, so a reader never meets a null id or token.
        this.userId = userId == null ? "" : userId;
        this.token = token == null ? "" : token;
    }
}
