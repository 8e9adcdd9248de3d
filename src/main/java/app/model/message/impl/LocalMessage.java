package app.model.message.impl;

/**
 * A message of the app's message centre, as the device keeps it.
 */
public class LocalMessage {
    /** When the message was sent, in seconds. */
    public long timestamp;
}
