package app.reader.core.flow;

/**
 * A step of a flow that the user confirms or cancels (an input dialog, ...).
 */
public interface FlowTask {
}
