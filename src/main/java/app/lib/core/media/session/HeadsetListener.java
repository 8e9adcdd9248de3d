/*
 * Callbacks the event receiver fires for headset plug, unplug and Bluetooth disconnect.
 */
package app.lib.core.media.session;

public interface HeadsetListener {

    public void onHeadsetPlugged();

    public void onHeadsetUnplugged();

    public void onBluetoothDisconnected();
}
