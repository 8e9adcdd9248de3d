package app.http;

/**
 * Class for holding a value (may be null) and a {@link Metadata}
 */
public class ValueHolder<T> extends Metadata {
	public T value;
}
