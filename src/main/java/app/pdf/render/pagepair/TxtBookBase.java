/*
 * Cache storage that also exposes a DktBook; subclasses decide how it is obtained.
 */
package app.pdf.render.pagepair;

import com.duokan.kernel.txtlib.DktBook;

import app.pdf.layout.page.CacheStorage;

public abstract class TxtBookBase implements CacheStorage {
    public abstract DktBook getBook();
}
