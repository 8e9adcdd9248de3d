/*
 * Mutable holder that pairs a Selection subtype with a text label, both replaceable after
 * construction.
 */
package app.pdf.layout.page;

/**
 * A selection together with a label.
 */
public class PageContent<T extends Selection> {

	private T value;
	private String label;

	public PageContent(T value, String label) {
		this.value = value;
		this.label = label;
	}

	public T getValue() {
		return value;
	}

	public void setLabel(String c) {
		label = c;
	}

	public void setValue(T rtl) {
		value = rtl;
	}

	public String getLabel() {
		return label;
	}
}
