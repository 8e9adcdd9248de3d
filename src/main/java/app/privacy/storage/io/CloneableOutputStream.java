/*
 * Abstract output stream base that sends clone() through the subclass's duplicate() and adds a
 * length2() size query.
 */
package app.privacy.storage.io;

import java.io.OutputStream;

public abstract class CloneableOutputStream extends OutputStream implements Cloneable
{
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.duplicate();
    }
    public abstract CloneableOutputStream duplicate();

    public abstract long length2();
}
