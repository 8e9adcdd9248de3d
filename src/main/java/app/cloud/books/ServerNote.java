package app.cloud.books;

/** A note of the user's that the idea server keeps, by the server's id. */
public class ServerNote {
    /**
     * The id is the server's, not a local one; it never changes once set.
     */
    private final String serverId;

    public ServerNote(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
