/*
 * A cloneable cursor contract: position, more and empty checks, rewind, copy, and reads into a
 * ByteBuffer.
 */
package app.document.view.spread;

import java.nio.ByteBuffer;

public interface Cursor2 extends Cloneable {
	public long getPosition();
	
	public boolean hasMore();
	
	public boolean isEmpty();
	
	public void rewind();
	
	public Cursor2 copy();
	
	public int read(ByteBuffer buffer, long size);
}
