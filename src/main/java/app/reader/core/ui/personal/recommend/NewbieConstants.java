/*
 * Declares one string constant, decoded from an encoded literal when the interface is initialised.
 */
package app.reader.core.ui.personal.recommend;

import app.reader.core.util.Strings;

public interface NewbieConstants {
    static final String NEWBIE_DATA = Strings.fromEncoded("");
}
