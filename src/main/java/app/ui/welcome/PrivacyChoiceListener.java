/*
 * Receives the user's privacy choice: onOk to agree, onNo to decline or back out.
 */
package app.ui.welcome;

public interface PrivacyChoiceListener {
    void onOk();
    void onNo();
}
