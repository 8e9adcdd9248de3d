/*
 * Package-private contract reporting whether a source is empty and its length.
 */
package app.privacy.storage.io;

interface SizedSource {

    boolean isEmpty();

    long length();
}
