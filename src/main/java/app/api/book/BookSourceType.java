package app.api.book;

/**
 * How a store book came to the user: bought (or free), given as a gift, or given away by the user.
 */
public enum BookSourceType {
    NORMAL,
    GIFT,
    GIFTED
}
