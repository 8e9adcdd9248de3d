package app.books.main.ui.pdf.chapter;

import java.util.HashMap;

/**
 * The view factories of a chapter's panel by the type of item they build; an item of a type that
 * none builds goes to the default factory.
 */
public class ViewFactoryRegistry {
    private final HashMap<String, ItemViewFactory> factories = new HashMap<>();
    private ItemViewFactory defaultFactory = null;

    public void setDefaultFactory(ItemViewFactory factory) {
        defaultFactory = factory;
    }

    /** Registers a factory under its type; a later one of the same type takes its place. */
    public void register(ItemViewFactory factory) {
        factories.put(factory.getType(), factory);
    }

    /** The factory for a type, else the default one (null while none is set). */
    public ItemViewFactory getFactory(String type) {
        final ItemViewFactory factory = factories.get(type);
        // An unknown or null type goes to the default factory. With no default set, null comes
        // back and the caller has no factory to build with.
        return factory != null ? factory : defaultFactory;
    }
}
