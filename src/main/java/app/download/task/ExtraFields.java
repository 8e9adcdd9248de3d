/*
 * PointLong that carries the label and source strings CacheEntryTask writes to and reads from
 * JSON.
 */
package app.download.task;

class ExtraFields extends PointLong {
	public String label = null, source = null;
}
