package app.login.core;

/**
 * A kind of account that the app signs in with. {@link Impl} is the local one that stands while
 * nobody is signed in: it has no key.
 */
public abstract class AccountKind {
    public abstract String getKey();

    public boolean isEmpty() {
        return getKey() == null || getKey().isEmpty();
    }

    public static class Impl extends AccountKind {
        @Override
        public String getKey() {
            return "";
        }
    }
}
