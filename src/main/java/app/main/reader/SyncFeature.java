package app.main.reader;

/** The sync of the user's reading data with the cloud, as a feature that an activity's pages can query. */
public interface SyncFeature {
}
