/*
 * Holds a shared array of filter mode values.
 */
package app.book.model;

public class FilterModes {
    /**
     * Three values, 0, 1 and 3, exposed as a public static array.
     */
    public static final int[] modes = {0, 1, 3};
}
