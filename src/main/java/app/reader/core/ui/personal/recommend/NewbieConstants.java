package app.reader.core.ui.personal.recommend;

import app.reader.main.util.Strings;

public interface NewbieConstants {
    static final String NEWBIE_DATA = Strings.fromEncoded("");
}
