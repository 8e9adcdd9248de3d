package app.download.task2;

/** What a download brings: a dictionary, a font, a plug-in, a text-to-speech voice pack or a book. */
public enum DictType {
    /**
     * Types are stored and read back by name, so renaming one makes saved items unreadable.
     */
    DICT, FONT, PLUGIN, TTS_PACK, BOOK
}
