package app.http;

/**
 * Class for holding a value (may be null) and a {@link Metadata}
 */
public class ValueHolder<T> extends Metadata {
	public T value;

	/** What a call gives beside its value: a total, a flag or a text, as the call says. */
	public String extra;

	/** A count that a call gives beside its value, as text. */
	public String total;
}
