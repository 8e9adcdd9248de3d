/*
 * Supplies a SpannableString whose URL spans mark the clickable parts of a prompt.
 */
package app.ui.welcome;

import android.text.SpannableString;

public interface LinkTextProvider {
    public SpannableString getLinkText();
}
