package app.reader.core.ui.reading;

/** Told by the package receiver when an app that an ad offers is installed or removed. */
public interface PackageListener {
    /**
     * Called with the package name of the app that was installed.
     */
    void onPackageAdded(String packageName);

    void onPackageRemoved(String packageName);
}
