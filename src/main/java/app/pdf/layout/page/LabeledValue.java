package app.pdf.layout.page;

import com.duokan.reader.domain.document.Wrapper;

/**
 * A stored position or range of a book with the text that it covered, so it can be found again
 * when the book changes.
 */
public class LabeledValue<T extends Position> implements Wrapper<T> {
    private T value;
    /**
     * The text the value covered, kept so the value can be found again. Neither field is checked
     * for null.
     */
    private String label;

    public LabeledValue(T value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
