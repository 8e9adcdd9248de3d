package app.reader.core.store.api;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The id of a store book that the server names only by its title, number and cover: the same
 * three always make the same id.
 */
public class PageImage {
    private final UUID id;

    private PageImage(UUID id) {
        this.id = id;
    }

    /**
     * The newline keeps the parts apart, and UTF-8 keeps the bytes the same on every device. A
     * null title or image joins as the text "null".
     */
    public static PageImage create(String title, int number, String image) {
        return new PageImage(UUID.nameUUIDFromBytes((title + '\n' + number + '\n' + image).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
