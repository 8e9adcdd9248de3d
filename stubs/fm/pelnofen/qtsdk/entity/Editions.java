package fm.pelnofen.qtsdk.entity;

import java.util.List;

/** Stand-in for the partner audio SDK's editions of a program, as its server lists them. */
public class Editions {
    private final List<Edition> editions;

    public Editions(List<Edition> editions) {
        this.editions = editions;
    }

    public List<Edition> getEditions() {
        return editions;
    }
}
