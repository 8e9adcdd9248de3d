package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.text.LineBreaker;
import android.util.AttributeSet;
import android.widget.TextView;

import com.duokan.kernel.DkUtils;

/**
 * A text view for the reader's own texts on a page (a chapter's title and tip): it takes the page's
 * traditional-Chinese setting, indents its first line by some characters and spaces its lines as
 * the page does. Its lines but the last are spread to the width.
 */
public class JustifiedTextView extends TextView {
    private boolean chsToCht;
    private double firstLineIndent;
    private CharSequence source;

    public JustifiedTextView(Context context) {
        this(context, null);
    }

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inter-word justification stretches every line but a paragraph's last.
        setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
    }

    /** Shows the text in traditional characters. */
    public void setChsToChtChars(boolean convert) {
        // The text is rebuilt only when the setting actually changes.
        if (chsToCht != convert) {
            chsToCht = convert;
            applyText();
        }
    }

    /** The text's size, in pixels. */
    public void setTextPixelSize(int size) {
        // Pixel units, so the size is not scaled again by density or font scale.
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
    }

    /** Indents the first line by this many characters. */
    public void setFirstLineIndent(double chars) {
        firstLineIndent = chars;
        applyText();
    }

    /** The space between lines, as a multiple of the text's height. */
    public void setLineGap(double gap) {
        // The multiplier never falls below 1.0, so gaps smaller than a line are raised to one
        // line; no extra spacing is added.
        setLineSpacing(0f, (float) Math.max(1.0, gap));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Keeps the raw text so later setting changes rebuild from it, rather than converting or
        // indenting the shown text twice.
        source = text == null ? "" : text;
        // Calls super so the shown text never replaces the kept source.
        super.setText(shown(), type);
    }

    private void applyText() {
        super.setText(shown(), BufferType.NORMAL);
    }

    private CharSequence shown() {
        // source is null until the first setText.
        String text = source == null ? "" : source.toString();
        if (chsToCht) {
            text = DkUtils.chs2chtText(text);
        }
        StringBuilder indent = new StringBuilder();
        // Any fraction is dropped: 2.5 gives 2 ideographic spaces (U+3000), each one full
        // character wide.
        for (int i = 0; i < (int) firstLineIndent; i++) {
            indent.append('\u3000');
        }
        return indent + text;
    }

    /** The bounds of the text's first line within the view. */
    public Rect getTextBounds() {
        Rect bounds = new Rect();
        CharSequence text = getText();
        // Measured with the view's paint over the whole shown text, indent included.
        getPaint().getTextBounds(text.toString(), 0, text.length(), bounds);
        return bounds;
    }
}
