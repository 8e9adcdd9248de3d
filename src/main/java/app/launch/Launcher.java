package app.launch;

/**
 * The launcher interface.
 *
 */
public interface Launcher
{
    /** Launch one component. */
    void launch();
}
