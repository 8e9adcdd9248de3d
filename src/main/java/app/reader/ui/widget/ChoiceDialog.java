package app.reader.ui.widget;

/**
 * The choice that a user makes for a download on a data plan: the network policy that the download
 * centre keeps with each task.
 */
public class ChoiceDialog {

    /** Default follows the setting "only on Wi-Fi"; Transfer may use any network. */
    public enum Style {
        Default, Transfer
    }
}
